/*
 * Lists the board kinds; CHRONICLE alone sets loadOnlyCounters, and the others default it to
 * false.
 */
package com.brivelin.db.model;

public enum BoardType {
	
	ALBUMS, SOURCES, TIMELINE, CHRONICLE(true);
	
	private final boolean loadOnlyCounters;
	
	public boolean isLoadOnlyCounters() {
		return loadOnlyCounters;
	}
	
	private BoardType() {
		this(false);
	}
	
	private BoardType(boolean loadOnlyCounters) {
		this.loadOnlyCounters = loadOnlyCounters;
	}
}
