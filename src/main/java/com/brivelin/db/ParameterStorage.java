/*
 * Mutable holder for the content-resolver query arguments and for the callback that receives the
 * typed result. It is handed to a querier's constructor, and only uri is fixed when it is built.
 */
package com.brivelin.db;

import android.content.ContentValues;
import android.net.Uri;

import com.brivelin.db.model.DBResult;

class ParameterStorage {

    final Uri uri;
    String[] projection;
    String[] selectionArgs;
    String selection;
    String sort;
    ContentValues contentValues;
    ResultDeliverer listener;

    ParameterStorage(Uri fromUri) {
        this.uri = fromUri;
    }

    /**
     * Resets every field except uri, which keeps the value given to the constructor.
     */
    public void clear() {
        projection = null;
        selectionArgs = null;
        selection = null;
        sort = null;
        contentValues = null;
        listener = null;
    }

    interface ResultDeliverer<T extends DBResult> {
        void onResult(T result);
    }
}
