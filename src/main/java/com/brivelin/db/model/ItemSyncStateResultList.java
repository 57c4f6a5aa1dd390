/*
 * Holds ItemSyncState entries in a list returned as a DBResult.
 */
package com.brivelin.db.model;

import com.brivelin.model.ItemSyncState;

import java.util.ArrayList;

public class ItemSyncStateResultList extends ArrayList<ItemSyncState>
		implements DBResult {
	
	private static final long serialVersionUID = 1L;
	
}
