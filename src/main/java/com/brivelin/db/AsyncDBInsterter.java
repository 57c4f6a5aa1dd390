package com.brivelin.db;

import android.os.AsyncTask;

import com.brivelin.db.model.DBResult;

/**
 * <p>
 * Asynchronous type safe query to insert operations to the DB
 * </p>
 *
 */
class AsyncDBInsterter extends AsyncTask<Void, Void, DBResult> {

  /**
   * Always yields null, so a caller of this task receives no result.
   */
  @Override
  protected DBResult doInBackground(final Void... params) {
    return null;
  }
}
