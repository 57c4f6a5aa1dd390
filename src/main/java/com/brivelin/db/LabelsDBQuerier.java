/*
 * Resolves label ids from a cursor into the Label objects held in DBManager's cache, so the result
 * holds cached instances rather than objects built from the cursor. Each row's label_id is
 * compared with every cached label and each match is added. Ids that are not in the cache are
 * dropped, and the result follows the cursor's row order.
 */
package com.brivelin.db;

import android.database.Cursor;
import android.util.Log;

import com.brivelin.db.model.AlbumResultList;
import com.brivelin.db.model.DBResult;
import com.brivelin.model.Label;

import java.util.List;

class LabelsDBQuerier extends AsyncDBQuerier {

    private static final String TAG = LabelsDBQuerier.class.getSimpleName();

    public LabelsDBQuerier(ParameterStorage parameterStorage) {
        super(parameterStorage);
    }

    @Override
    protected DBResult handleResultData(Cursor c) {
        final AlbumResultList albumResultList = new AlbumResultList();
        List<Label> myLabels = DBManager.getInstance().getDBCache().getCachedAlbumItems();
        // This querier closes the cursor itself in finally, whether reading finishes, is cancelled
        // or throws, so the cursor must not be used after handleResultData returns.
        try {
            if (c != null && c.isBeforeFirst()) {
                while (!isCancelled() && c.moveToNext()) {
                    long labelId = c.getLong(c.getColumnIndex("label_id"));
                    // Each row is a linear scan of the cache, so n rows and m cached labels cost
                    // n×m comparisons; a label that appears twice in the cache is added twice.
                    for (Label label : myLabels) {
                        if (label.getId() == labelId) {
                            albumResultList.add(label);
                        }
                    }
                }
            } else {
                Log.w(TAG, "Could not load labels: possibly empty cursor");
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return albumResultList;
    }
}
