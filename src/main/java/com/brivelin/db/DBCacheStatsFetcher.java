package com.brivelin.db;

import android.os.AsyncTask;
import android.util.Log;

import com.brivelin.BriveLinConfig;
import com.brivelin.db.model.DBResult;
import com.brivelin.provider.BriveLinContract;

/**
 * Fetcher of the item statistics (upload state and item counts) from the cache.
 */
public class DBCacheStatsFetcher {

	private static final String TAG = DBCacheStatsFetcher.class.getSimpleName();

	private StatsDBExtendedQuerier dbTask;

	// ///////////////////////////////////////////////////////////////////////////
	// Inner AsyncTask
	// ///////////////////////////////////////////////////////////////////////////
	private class StatsDBExtendedQuerier extends StatsDBQuerier {

		private final RequestParametersStorage requestParametersStorage;

		public StatsDBExtendedQuerier ( RequestParametersStorage requestParametersStorage ) {
			// Only the Statistics URI and the projection are set here. The result is delivered
			// through the listener defined below, not through onPostExecute.
			super(new ParameterStorage(BriveLinContract.Statistics.CONTENT_URI));

			// define Statistics projection
			parameterStorage.projection = new String[] { "item_state_upload", "items_count" };
			// store received request parameters
			this.requestParametersStorage = requestParametersStorage;

			// define ResultDeliverer
			this.parameterStorage.listener = new ParameterStorage.ResultDeliverer() {

				@Override
				public void onResult( DBResult result ) {
					// get cache result receiver
					DBCacheResultReceiver dbResultReceiver = requestParametersStorage.getReceiver();
					// if the result receiver is not null then notify the result receiver about final proceed result
					if (dbResultReceiver != null) {
						// Like the source fetcher, this always passes null as the calling task.
						dbResultReceiver.onReceiveFinalResult(null, result);
					}

					// this task is done; release it so a follow-up request can start
					dbTask = null;

					// check if we received another request in meantime
					if (requestParametersStorage.shouldUpdate()) {
						// Clearing the flag first folds any number of requests that arrived during
						// the query into one new run.
						requestParametersStorage.setShouldUpdate(false);

						if (BriveLinConfig.BACKEND.isVerboseLogging()) {
							Log.d(TAG, "Update is required, starting db request");
						}
						// start again db transaction
						work(requestParametersStorage);
					} else {
						requestParametersStorage.clear();
					}
					parameterStorage.clear();
				}
			};
		}

	}

	// ///////////////////////////////////////////////////////////////////////////
	// PUBLIC
	// ///////////////////////////////////////////////////////////////////////////

	private boolean isRunningOrPending() {
		return (dbTask != null) && (AsyncTask.Status.RUNNING.equals(dbTask.getStatus()) || AsyncTask.Status.PENDING.equals(dbTask.getStatus()));
	}

	/**
	 * Method that sends a new request to DB only when there is no active AsyncTasks. In case when AsyncTask is already in queue, then all that need
	 * to be done is to set up the flag shouldUpdate to force new database pooling.
	 * 
	 * @param container
	 */
	private void work( RequestParametersStorage container ) {

		// generic check
		if (!isRunningOrPending()) {
			// new request call
			dbTask = new StatsDBExtendedQuerier(container);
			dbTask.execute();
		} else {
			if (BriveLinConfig.BACKEND.isVerboseLogging()) {
				Log.d(TAG, "StatsDBQuerier AsyncTask is already in process");
			}
			// The request is folded into the running querier's container, and the container just
			// built by doWork() is discarded.
			dbTask.requestParametersStorage.setShouldUpdate(true);
		}
	}

	public void doWork( DBCacheResultReceiver dbResultReceiver ) {
		// sanity check
		if (dbResultReceiver != null) {
			RequestParametersStorage container = new RequestParametersStorage(dbResultReceiver);
			work(container);
		}
	}

	/**
	 * Method that cancels any running background thread activity.
	 */
	public void cancel() {
		if (dbTask != null) {
			dbTask.cancel(true);
			dbTask = null;
		}
	}

}
