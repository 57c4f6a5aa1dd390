/*
 * List of Item objects returned as a DBResult. The constructors mirror ArrayList's, including one
 * that takes an initial capacity and one that copies a collection.
 */
package com.brivelin.db.model;

import com.brivelin.model.Item;

import java.util.ArrayList;
import java.util.Collection;

public class ItemResultList extends ArrayList<Item> implements DBResult {
	
	private static final long serialVersionUID = -608311567722567308L;
	
	public ItemResultList() {
		super();
	}
	
	public ItemResultList(int capacity) {
		super(capacity);
	}
	
	public ItemResultList(Collection<? extends Item> collection) {
		super(collection);
	}
}
