/*
 * Holds minimum and maximum revision, uploaded, modified and created values, the storage state and
 * a list of items; toString reports the revision range and item count.
 */
package com.brivelin.model;

import java.util.List;

/**
 * 
 * JsonObject response after modifying an item.
 */
public class Revision {

	private long minRevision;

	public long maxRevision, minUploaded, maxUploaded, minModified, maxModified, minCreated, maxCreated;

	public Storage storage;

	private List<Item> items;

	public List<Item> getItems() {
		return items;
	}

	@Override
	public String toString() {
		return "revision " + minRevision + " to " + maxRevision + ", with " + items.size() + " items";
	}

}
