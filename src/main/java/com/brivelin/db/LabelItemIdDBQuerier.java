/*
 * Collects the label_item_id value of every row into an IdResultList. The constructor fixes the
 * projection to that one column, replacing anything the caller set, and handleResultData looks the
 * column up by the same name. A null cursor, or one not before its first row, yields an empty
 * list.
 */
package com.brivelin.db;

import android.database.Cursor;
import android.util.Log;

import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.IdResultList;

public class LabelItemIdDBQuerier extends AsyncDBQuerier {

    private static final String TAG = LabelItemIdDBQuerier.class.getSimpleName();


    public LabelItemIdDBQuerier(ParameterStorage parameters) {
        super(parameters);
        this.parameterStorage.projection = new String[]{"label_item_id"};
    }

    @Override
    protected DBResult handleResultData(Cursor c) {
        final IdResultList itemIds = new IdResultList();

        if (c != null && c.isBeforeFirst()) {
            final int galleryIdCol = c.getColumnIndex(parameterStorage.projection[0]);
            while (c.moveToNext()) {
                itemIds.add(c.getLong(galleryIdCol));
            }
        } else {
            Log.w(TAG, "Could not load any item gallery id for the section: possibly empty cursor");
        }
        return itemIds;
    }
}
