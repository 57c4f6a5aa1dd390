/*
 * Sorted, thread-safe map from an integer key to an array of cached board items, returned as a
 * DBResult. The constructors only forward to ConcurrentSkipListMap, so keys follow Integer natural
 * order unless a comparator is supplied.
 */
package com.brivelin.db.model;

import com.brivelin.model.CacheBoardItem;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class CacheBoardResultMap
        extends ConcurrentSkipListMap<Integer, CacheBoardItem[]>
		implements DBResult {
	
	private static final long serialVersionUID = 8014363020239012467L;
	
	public CacheBoardResultMap() {
		super();
	}
	
	public CacheBoardResultMap(Map<? extends Integer, ? extends CacheBoardItem[]> m) {
		super(m);
	}
	
	public CacheBoardResultMap(Comparator<? super Integer> comparator) {
		super(comparator);
	}
	
	public CacheBoardResultMap(SortedMap<Integer, ? extends CacheBoardItem[]> m) {
		super(m);
	}
}
