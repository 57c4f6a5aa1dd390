package com.brivelin.db.model;

/**
 * Marker interface for any database result
 * 
 */
public interface DBResult {
	
}
