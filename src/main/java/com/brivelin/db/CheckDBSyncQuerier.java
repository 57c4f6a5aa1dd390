/*
 * Counts the items still waiting to upload by summing items_count over statistics rows whose
 * upload state is one of three pending states. The constructor fills in the inherited storage.
 * handleResultData reads the single aggregated column. A wrapping listener forwards the total to
 * the caller and then clears the storage. The base class closes the cursor and delivers the
 * result.
 */
package com.brivelin.db;

import android.database.Cursor;
import android.util.Log;

import com.brivelin.db.model.DBResult;
import com.brivelin.model.ItemSyncState;
import com.brivelin.provider.BriveLinContract;

/**
 * Simple {@link android.os.AsyncTask} implementation that counts the items still waiting to be synced.
 */
public class CheckDBSyncQuerier extends AsyncDBQuerier {

  private static final String TAG = CheckDBSyncQuerier.class.getSimpleName();

  public CheckDBSyncQuerier(final ParameterStorage.ResultDeliverer<com.brivelin.db.model.Number> listener) {
    super(new ParameterStorage(BriveLinContract.Statistics.CONTENT_URI));
    parameterStorage.projection = new String[]{ "SUM(items_count)" };
    // The state ids are written straight into the IN list, so no selection arguments are needed.
    parameterStorage.selection =
        "item_state_upload IN (" + ItemSyncState.JUST_DISCOVERED.getId() + ", " +
        ItemSyncState.PARTIALLY_SYNCED.getId() + ", " +
        ItemSyncState.UPLOADING_BINARY.getId() + ")";
    parameterStorage.selectionArgs = null;
    parameterStorage.listener = new ParameterStorage.ResultDeliverer<com.brivelin.db.model.Number>() {
      @Override
      public void onResult(final com.brivelin.db.model.Number result) {
        listener.onResult(result);
        // Clearing runs after the caller is notified; the base class then drops its reference to
        // the storage.
        CheckDBSyncQuerier.this.parameterStorage.clear();
      }
    };
  }

  @Override
  protected DBResult handleResultData(final Cursor result) {
    int counterValue = 0;
    if (result != null) {
      try {
        // Only the first row of the fresh cursor is read. The total stays 0 when there is no row,
        // and any error while reading is logged rather than passed on.
        if (result.isBeforeFirst() && result.moveToFirst()) {
          counterValue = result.getInt(0);
        }
      } catch(Throwable t) {
        Log.e(TAG, "Can't retrieve sync counters.", t);
      }
    }
    return new com.brivelin.db.model.Number(counterValue);
  }
}
