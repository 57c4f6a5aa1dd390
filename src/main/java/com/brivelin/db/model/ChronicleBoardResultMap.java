/*
 * Two-level sorted map returned as a DBResult: each outer integer key maps to an inner
 * ConcurrentSkipListMap from integer keys to chronicle board items. Both levels are skip-list
 * maps, so they can be read and updated concurrently and iterate in key order. The constructors
 * only pass through to the superclass.
 */
package com.brivelin.db.model;

import com.brivelin.model.ChronicleBoardItem;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class ChronicleBoardResultMap
        extends ConcurrentSkipListMap<Integer, ConcurrentSkipListMap<Integer, ChronicleBoardItem>>
		implements DBResult {
	
	private static final long serialVersionUID = 8014363020239012467L;
	
	public ChronicleBoardResultMap() {
		super();
	}
	
	public ChronicleBoardResultMap(Map<? extends Integer, ? extends ConcurrentSkipListMap<Integer, ChronicleBoardItem>>
			m) {
		super(m);
	}
	
	public ChronicleBoardResultMap(Comparator<? super Integer> comparator) {
		super(comparator);
	}
	
	public ChronicleBoardResultMap(SortedMap<Integer, ? extends ConcurrentSkipListMap<Integer, ChronicleBoardItem>> m) {
		super(m);
	}
}
