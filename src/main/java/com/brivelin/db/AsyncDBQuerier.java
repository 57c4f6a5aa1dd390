/*
 * Base for background queries that run the uri, projection, selection, arguments and sort order
 * from a ParameterStorage through the content resolver. A subclass turns the cursor into a
 * DBResult, and the base delivers that result to the storage's listener on the main thread. Only
 * the storage itself must be non-null here; unlike the deleter and updater, the uri is not
 * checked.
 */
package com.brivelin.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import com.brivelin.base.BriveLinApplication;
import com.brivelin.db.model.DBResult;

import java.security.InvalidParameterException;

/**
 * <p>
 * Asynchronous type safe query to execute operations to the DB
 * </p>
 *
 */
abstract class AsyncDBQuerier extends AsyncTask<Void, Void, DBResult> {

  protected ParameterStorage parameterStorage;

  public AsyncDBQuerier(final ParameterStorage parameterStorage) {
    if (parameterStorage == null) {
      throw new InvalidParameterException("ParameterStorage should be specified to run this query");
    }
    this.parameterStorage = parameterStorage;
  }

  @Override
  protected DBResult doInBackground(final Void... params) {
    Cursor result = null;
    try {
      if (parameterStorage != null) {
        ContentResolver cr = BriveLinApplication.getInstance()
                                                 .getContentResolver();
        result = cr.query(parameterStorage.uri, parameterStorage.projection, parameterStorage.selection,
            parameterStorage.selectionArgs, parameterStorage.sort);
      }
      // The cursor is closed in the finally block right after handleResultData returns, so
      // subclasses must copy what they need and must not keep the cursor.
      return handleResultData(result);
    } finally {
      if (result != null) {
        result.close();
      }
    }
  }

  /**
   * Receives null when the resolver returns no cursor, so implementations must handle a null
   * argument.
   */
  protected abstract DBResult handleResultData(Cursor result);


  @Override
  protected void onPostExecute(final DBResult result) {
    if (parameterStorage.listener != null) {
      parameterStorage.listener.onResult(result);
    }
    // The storage is dropped after delivery, so a subclass listener that still needs it must act
    // inside onResult.
    parameterStorage = null;
  }
}
