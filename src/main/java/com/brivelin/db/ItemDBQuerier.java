/*
 * Turns a board-items cursor into an ItemResultList holding one Item per row, each built by
 * DBUtils.parseItemFromCursor.
 */
package com.brivelin.db;

import android.database.Cursor;
import android.util.Log;

import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.ItemResultList;

class ItemDBQuerier extends AsyncDBQuerier {

    private static final String TAG = ItemDBQuerier.class.getSimpleName();

    public ItemDBQuerier(ParameterStorage parameterStorage) {
        super(parameterStorage);
        // The projection is forced here, replacing any value the caller set, because
        // parseItemFromCursor reads columns by the fixed indexes of this array.
        parameterStorage.projection = ProjectionBoardItems.PROJECTION;
    }

    @Override
    protected DBResult handleResultData(Cursor c) {
        final ItemResultList items = new ItemResultList();

        if (c != null && c.isBeforeFirst()) {
            // The cancellation check runs before each row; once cancelled, the items parsed so far
            // are returned.
            while (!isCancelled() && c.moveToNext()) {
                items.add(DBUtils.parseItemFromCursor(c));
            }
        } else {
            Log.w(TAG, "Could not load any item for the section: possibly empty cursor");
        }
        return items;
    }
}
