/*
 * Updates the rows described by a ParameterStorage with its content values on a background thread.
 * It reports the changed-row count, wrapped in a Number, to the storage's listener on the main
 * thread. The constructor requires both the storage and its uri, and the storage is released after
 * delivery.
 */
package com.brivelin.db;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.brivelin.base.BriveLinApplication;

import java.security.InvalidParameterException;

/**
 * <p>
 * Asynchronous type safe query to performing update operation with the information from {@link ParameterStorage}
 * </p>
 *
 */
class AsyncDBUpdater extends AsyncTask<Void, Void, com.brivelin.db.model.Number> {

  private ParameterStorage parameterStorage;

  public AsyncDBUpdater(final ParameterStorage parameterStorage) {
    if (parameterStorage == null || parameterStorage.uri == null) {
      throw new InvalidParameterException("ParameterStorage should be specified to run this query");
    }
    this.parameterStorage = parameterStorage;
  }

  @Override
  protected com.brivelin.db.model.Number doInBackground(final Void... params) {
    int number = 0;
    if (parameterStorage != null) {
      ContentResolver cr = BriveLinApplication.getInstance()
                                               .getContentResolver();
      // The resolver returns the number of rows it updated, and that count becomes the result; it
      // stays 0 when no storage is held.
      number = cr.update(parameterStorage.uri, parameterStorage.contentValues, parameterStorage.selection,
          parameterStorage.selectionArgs);
    }
    return new com.brivelin.db.model.Number(number);
  }


  @Override
  protected void onPostExecute(final com.brivelin.db.model.Number result) {
    if (parameterStorage.listener != null) {
      parameterStorage.listener.onResult(result);
    }
    // Releasing the storage after delivery ends this task's use of the listener and parameters.
    parameterStorage = null;
  }
}
