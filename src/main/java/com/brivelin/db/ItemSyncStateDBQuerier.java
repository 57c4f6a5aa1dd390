/*
 * Maps each row's item_state_upload integer to an ItemSyncState through fromId and collects the
 * states in an ItemSyncStateResultList. Reading stops early once the task is cancelled. A null
 * cursor, or one not before its first row, gives an empty list.
 */
package com.brivelin.db;

import android.database.Cursor;
import android.util.Log;

import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.ItemSyncStateResultList;
import com.brivelin.model.ItemSyncState;

class ItemSyncStateDBQuerier extends AsyncDBQuerier {

    private static final String TAG = ItemSyncStateDBQuerier.class.getSimpleName();

    public ItemSyncStateDBQuerier(ParameterStorage parameters) {
        super(parameters);
    }

    @Override
    protected DBResult handleResultData(Cursor c) {
        final ItemSyncStateResultList states = new ItemSyncStateResultList();

        if (c != null && c.isBeforeFirst()) {
            while (!isCancelled() && c.moveToNext()) {
                // The column is found by name, so it may sit at any position in the projection.
                final int stateId = c.getInt(c.getColumnIndex("item_state_upload"));
                states.add(ItemSyncState.fromId(stateId));
            }
        } else {
            Log.w(TAG, "Could not load any sync states: are there any items?");
        }
        return states;
    }
}
