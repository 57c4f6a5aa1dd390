package com.brivelin.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.db.model.AlbumResultList;
import com.brivelin.model.Label;
import com.brivelin.provider.BriveLinContract;

/**
 * Custom implementation to load Album list from content provider.
 *
 */
class DBCacheAlbumFetcher {
  private static final String TAG = DBCacheAlbumFetcher.class.getSimpleName();

  /**
   * Helper to check if the other query is already running.
   *
   * @return true if some request is already in process.
   */
  private boolean isRunningOrPending() {
    // Only one worker runs at a time; a finished task is treated as absent.
    return dbTask != null &&
           (AsyncTask.Status.RUNNING.equals(dbTask.getStatus()) || AsyncTask.Status.PENDING.equals(dbTask.getStatus()));
  }

  /**
   * Wrap result into parameters storage and execute it if possible.
   *
   * @param container Parameters storage with the query parameters.
   */
  private void work(final RequestParametersStorage container) {
    // A new request during a running fetch only marks the running container for update; its
    // receiver is not used.
    if (!isRunningOrPending()) {
      dbTask = (AlbumDBWorker) new AlbumDBWorker(container).execute();
    } else {
      if (BriveLinConfig.BACKEND.isVerboseLogging()) {
        Log.d(TAG, "AlbumDBQuerier AsyncTask is already in process");
      }
      // The running container reruns the query once after it finishes, so a burst of requests
      // folds into one refetch.
      dbTask.container.setShouldUpdate(true);
    }
  }

  /**
   * Pack the result receiver into the parameters storage and pass it to start execution.
   *
   * @param dbResultReceiver Result delivery listener.
   */
  public void doWork(final DBCacheResultReceiver dbResultReceiver) {
    // A null receiver is ignored and starts no query.
    if (dbResultReceiver != null) {
      RequestParametersStorage container = new RequestParametersStorage(dbResultReceiver);
      work(container);
    }
  }

  private AlbumDBWorker dbTask;

  /**
   * Worker implementation, sensitive to {@link android.os.AsyncTask#cancel(boolean)}, that fetches available labels
   * from the database.
   */
  private class AlbumDBWorker extends AsyncTask<Void, Void, AlbumResultList> {
    private final RequestParametersStorage container;

    public AlbumDBWorker(RequestParametersStorage container) {
      this.container = container;
    }

    @Override
    protected AlbumResultList doInBackground(final Void... params) {
      return fetchAlbums();
    }


    @Override
    protected void onPostExecute(final AlbumResultList result) {
      super.onPostExecute(result);
      DBCacheResultReceiver dbResultReceiver = container.getReceiver();
      if (dbResultReceiver != null) {
        dbResultReceiver.onReceiveFinalResult(null, result);
      }
      // this task is done; release it so a follow-up request can start
      dbTask = null;
      // Reruns with the same container when another request came in meanwhile; otherwise its state
      // is released.
      if (container.shouldUpdate()) {
        container.setShouldUpdate(false);
        if (BriveLinConfig.BACKEND.isVerboseLogging()) {
          Log.d(TAG, "Update is required, starting db request");
        }
        work(container);
      } else {
        container.clear();
      }
    }

    private AlbumResultList fetchAlbums() {
      AlbumResultList albumList = new AlbumResultList();
      ContentResolver cr = BriveLinApplication.getInstance()
                                               .getContentResolver();
      // A cancelled task skips the query and returns an empty list.
      if (!isCancelled()) {
        Cursor cursor = cr.query(BriveLinContract.Labels.CONTENT_URI, ProjectionLabels.PROJECTION, null, null,
            "label_id DESC");

        if (cursor != null) {
          try {
            if (cursor.isBeforeFirst()) {
              // Checks cancellation on each row, so a cancelled fetch returns a partial list.
              while (!isCancelled() && cursor.moveToNext()) {
                Label label = Label.fromCursor(cursor);
                // Hidden labels are left out of the result.
                if (!label.isHidden()) {
                  albumList.add(label);
                }
              }
            }
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
        }
        Log.i(TAG, "Loaded the metadata for " + albumList.size() + " albums: " + albumList);
      }
      return albumList;
    }
  }

  /**
   * Method allows to cancel current value fetching operation.
   */
  public void cancel() {
    if (dbTask != null) {
      // Interrupts the worker; onPostExecute does not run for a cancelled task, so the receiver
      // gets no result.
      dbTask.cancel(true);
      dbTask = null;
    }
  }
}
