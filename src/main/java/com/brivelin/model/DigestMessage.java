/*
 * Public-field payload holding a count, a from-to range and a user id. Its cover image links each
 * pair an item id with a thumbnail URL.
 */
package com.brivelin.model;

import java.util.ArrayList;

public class DigestMessage {
	
	public static class ImageLink {
		public long itemId;
		public String itemThumbUrl;
	}
	
	private static final long serialVersionUID = 1L;
	public int countInterval;
	public long fromDate;
	public long toDate;
	public ArrayList<ImageLink> coverImages;
	public long userId;
	
	public DigestMessage() {
	}
	
	@Override
	public String toString() {
		// Calls size on coverImages, so that list must be set before this is called.
		return new StringBuilder().append("DigestMessage: items synced ").append(countInterval).append(" for user ").append(userId).append(" from ").append(fromDate).append(" to ").append(toDate).append(". ").append(coverImages.size()).append(" images").toString();
	}
	
}
