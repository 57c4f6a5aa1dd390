/*
 * Resolves source ids from a cursor into the Source objects held in DBManager's cache. For every
 * row, source_id is compared with each cached source and every match is added, so ids missing from
 * the cache are dropped. The result follows the cursor's row order.
 */
package com.brivelin.db;

import android.database.Cursor;
import android.util.Log;

import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.SourceResultList;
import com.brivelin.model.Source;

import java.util.List;

class SourcesDBQuerier extends AsyncDBQuerier {

    private static final String TAG = SourcesDBQuerier.class.getSimpleName();

    public SourcesDBQuerier(ParameterStorage parameterStorage) {
        super(parameterStorage);
    }

    @Override
    protected DBResult handleResultData(Cursor c) {
        final SourceResultList sourceResultList = new SourceResultList();
        List<Source> mySources = DBManager.getInstance().getDBCache().getCachedSourceItems();
        // The cursor is closed here in finally, even when the task is cancelled or an exception is
        // thrown, so callers must not use it after handleResultData returns.
        try {
            if (c != null && c.isBeforeFirst()) {
                while (!isCancelled() && c.moveToNext()) {
                    // The column is looked up by name on each row. Once the task is cancelled the
                    // loop ends at the next row, and the matches found so far are returned.
                    long sourdeId = c.getLong(c.getColumnIndex("source_id"));
                    for (Source source : mySources) {
                        if (source.getId() == sourdeId) {
                            sourceResultList.add(source);
                        }
                    }
                }
            } else {
                Log.w(TAG, "Could not load sources: possibly empty cursor");
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return sourceResultList;
    }
}
