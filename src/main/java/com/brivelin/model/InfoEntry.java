/*
 * Read-only contract giving an entry's ids, name, info text and item info.
 */
package com.brivelin.model;

public interface InfoEntry {
	long getId();
	
	long getFallbackCoverGalleryId();
	
	String getInfo();
	
	String getName();
	
	ItemInfo getItemsInfo();
}
