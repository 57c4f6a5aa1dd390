/*
 * Reads a single-column cursor into an IdResultList of longs. The column is found by the name in
 * projection[0] of the shared ParameterStorage, so the caller must set that projection. A null
 * cursor, or one not before its first row, yields an empty list and a warning.
 */
package com.brivelin.db;

import android.database.Cursor;
import android.util.Log;

import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.IdResultList;

public class GalleryIdDBQuerier extends AsyncDBQuerier {

    private static final String TAG = GalleryIdDBQuerier.class.getSimpleName();


    public GalleryIdDBQuerier(ParameterStorage parameters) {
        super(parameters);
    }

    @Override
    protected DBResult handleResultData(Cursor c) {
        final IdResultList localIds = new IdResultList();

        if (c != null && c.isBeforeFirst()) {
            final int galleryIdCol = c.getColumnIndex(parameterStorage.projection[0]);
            while (c.moveToNext()) {
                localIds.add(Long.valueOf(c.getLong(galleryIdCol)));
            }
        } else {
            Log.w(TAG, "Could not load any item gallery id for the section: possibly empty cursor");
        }
        return localIds;
    }
}
