package com.brivelin.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.db.model.SourceResultList;
import com.brivelin.model.ItemInfo;
import com.brivelin.model.Source;
import com.brivelin.provider.BriveLinContract;

/**
 * Fetcher of the current source content, when presenting a feed.
 */
class DBCacheSourceFetcher {

	private static final String TAG = DBCacheSourceFetcher.class.getSimpleName();

	/**
	 * Only one worker exists at a time; work() reuses it while it is running or pending, and
	 * onPostExecute() or cancel() set it back to null.
	 */
	private SourceDBWorker dbTask;

	// ///////////////////////////////////////////////////////////////////////////
	// Inner AsyncTask
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Task that make a query to a database directly using the ContentResolver.
	 */
	private class SourceDBWorker
			extends AsyncTask<Void, Void, SourceResultList> {

		private final RequestParametersStorage container;

		public SourceDBWorker(RequestParametersStorage container ) {
			this.container = container;
		}

		@Override
		protected SourceResultList doInBackground( Void... params ) {
			return fetchSources();
		}

		@Override
		protected void onPostExecute( SourceResultList result ) {
			super.onPostExecute(result);

			DBCacheResultReceiver dbResultReceiver = container.getReceiver();
			if (dbResultReceiver != null) {
				// The calling task is always passed as null here, and result may hold no sources
				// if the task was cancelled before the query ran.
				dbResultReceiver.onReceiveFinalResult(null, result);
			}

			// this task is done; release it so a follow-up request can start
			dbTask = null;

			// check if we received another request in meantime
			if (container.shouldUpdate()) {
				// Clearing the flag before work() means requests that came in while this task ran
				// lead to a single new query, not one per request.
				container.setShouldUpdate(false);

				if (BriveLinConfig.BACKEND.isVerboseLogging()) {
					Log.d(TAG, "Update is required, starting db request");
				}
				// start again db transaction
				work(container);
			} else {
				// The container is only cleared when no follow-up is pending, because work() above
				// hands this same container to the next worker.
				container.clear();
			}
		}

		/**
		 * @return the list of sources with metadata info for their items.
		 */
		private SourceResultList fetchSources() {
			final SourceResultList sourceList = new SourceResultList();
			final ContentResolver cr = BriveLinApplication.getInstance().getContentResolver();

			// After cancellation an empty list is still returned, so callers never get a null
			// result from here.
			if (!isCancelled()) {
				// Rows are read by the column positions that ProjectionSources declares for its
				// PROJECTION. Column 0 is not read here.
				final Cursor cursor = cr.query(BriveLinContract.Sources.CONTENT_URI, ProjectionSources.PROJECTION, null, null, "_id DESC");
				boolean facebook = false;
				try {
					// With no cursor, or one that has already been moved, no sources are added,
					// and the placeholder below is not added either.
					if ((cursor != null) && cursor.isBeforeFirst()) {
						while (!isCancelled() && cursor.moveToNext()) {
							Source source = new Source();
							source.itemsInfo = new ItemInfo();
							source.id = cursor.getLong(ProjectionSources.SOURCE_ID);
							source.name = cursor.getString(ProjectionSources.SOURCE_NAME);
							source.description = cursor.getString(ProjectionSources.SOURCE_DESCRIPTION);
							source.type = cursor.getString(ProjectionSources.SOURCE_TYPE);
							source.icon = cursor.getString(ProjectionSources.SOURCE_ICON);
							source.itemsInfo.itemCount = cursor.getInt(ProjectionSources.SOURCE_ITEM_COUNT);
							source.itemsInfo.newestItem = cursor.getLong(ProjectionSources.SOURCE_ITEM_NEWEST);
							source.itemsInfo.oldestItem = cursor.getLong(ProjectionSources.SOURCE_ITEM_OLDEST);
							source.itemsInfo.lastModified = cursor.getLong(ProjectionSources.SOURCE_LAST_MODIFIED);

							// The source is marked as present by name even when it has zero items
							// and is then left out of the list.
							if ("facebook".equals(source.name)) {
								facebook = true;
							}
							// Sources with no items are dropped from the result.
							if (source.itemsInfo.itemCount != 0) {
								sourceList.add(source);
							}
						}

						// When no "facebook" row exists, a placeholder with id -2, no items and -1
						// for both item bounds goes first in the list, so that entry is always
						// shown.
						if (!facebook) {
							Source facebookSource = new Source();
							facebookSource.itemsInfo = new ItemInfo();
							facebookSource.id = -2;
							facebookSource.name = "facebook";
							facebookSource.description = "facebook";
							facebookSource.type = null;
							facebookSource.icon = null;
							facebookSource.itemsInfo.itemCount = 0;
							facebookSource.itemsInfo.newestItem = -1;
							facebookSource.itemsInfo.oldestItem = -1;
							facebookSource.itemsInfo.lastModified = System.currentTimeMillis();
							sourceList.addFirst(facebookSource);
						}
					}

					Log.i(TAG, "Loaded the metadata for " + sourceList.size() + " sources: " + sourceList);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			return sourceList;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// PUBLIC
	// ///////////////////////////////////////////////////////////////////////////

	private boolean isRunningOrPending() {
		return (dbTask != null)
				&& (AsyncTask.Status.RUNNING.equals(dbTask.getStatus()) || AsyncTask.Status.PENDING.equals(dbTask.getStatus()));
	}

	/**
	 * Method that sends a new request to DB only when there is no active AsyncTasks. In case when AsyncTask is already in queue, then all that
	 * need to be done is to set up the flag shouldUpdate to force new database pooling.
	 * 
	 * @param container
	 */
	private void work( RequestParametersStorage container ) {

		// generic check
		if (!isRunningOrPending()) {
			// new request call
			dbTask = new SourceDBWorker(container);
			dbTask.execute();
		} else {
			if (BriveLinConfig.BACKEND.isVerboseLogging()) {
				Log.d(TAG, "SourceDBQuerier AsyncTask is already in process");
			}
			// The container stored in the running worker is flagged, not the new one, so only the
			// first receiver's container is reused for the follow-up run.
			dbTask.container.setShouldUpdate(true);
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
