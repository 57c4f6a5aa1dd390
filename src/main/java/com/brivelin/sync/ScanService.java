/*
 * Scans local photos added since the last stored scan time and records them in the DB as
 * discovered items. Each run pulls photos from the scanner in chunks of NOTIFY_DB_EVERY, writing
 * each chunk in one batch and notifying item observers, until a chunk comes back empty or the
 * scanner aborts. The stored scan time moves forward only after a scan with no write errors, no
 * stop and no abort, and an aborted scan broadcasts that undiscovered photos remain. When the
 * service is destroyed with a non-empty token it schedules the next scan.
 */
package com.brivelin.sync;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.TemporaryDbUtil;
import com.brivelin.model.Upload;
import com.brivelin.network.http.SyncHttpClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.UiUtils;
import com.brivelin.utils.Alarms;
import com.brivelin.utils.Broadcasts;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.ArrayList;
import java.util.List;

public class ScanService extends SyncService {

	private static final String TAG = ScanService.class.getSimpleName();

	/**
	 * How often should we store the pictures we've scanned into our DB.
	 */
	private static final int NOTIFY_DB_EVERY = 30;

	public ScanService() {
		super(TAG);
	}

	public ScanService(String name) {
		super(name);
	}

	/**
	 * Scans always run and are always announced, with no check of pending work.
	 */
	@Override
	protected final boolean shouldAnnounceSync() {
		return true;
	}

	@Override
	protected boolean anyItemsToSync() {
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent, long userId, SyncHttpClient syncHttpClient) {
		Scanner scanner = new Scanner(getContentResolver(), userId);

		// Wall-clock start of the run in seconds, used later to clamp the stored scan time.
		long startTimeInSeconds = System.currentTimeMillis() / 1000;

		// -1 means no scan time has been stored yet, which is how the first full scan is
		// recognised further down.
		long scanFrom = BriveLinCentral.getLong("latestAddedDate", -1);
		scanner.init(scanFrom);

		long scanStartTime = SystemClock.elapsedRealtime();
		boolean anyErrors = false;
		int totalDiscoveredPhotos = 0;

		/* Iterate over the local photos we haven't scanned yet */
		try {
			while (true) {
				List<Upload> discoveredPhotos = scanner.scanNext(NOTIFY_DB_EVERY);
				int nDiscoveredPhotos = discoveredPhotos.size();

				boolean succeeded = storeScannedItems(discoveredPhotos);
				// anyErrors stays true once any chunk fails to store, so one failed chunk keeps
				// the scan time from advancing.
				anyErrors = anyErrors || !succeeded;
				if (!succeeded) {
					Log.e(TAG, "Failed to update our DB about these new photos: " + discoveredPhotos);
				}

				totalDiscoveredPhotos += discoveredPhotos.size();
				if (nDiscoveredPhotos > 0) {
					// Notify all of the observers
					getContentResolver().notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null, false);

					Log.d(TAG, "Imported " + nDiscoveredPhotos + " new undiscovered photos into our DB. Will go on scanning...");
				}

				// A short but non-empty chunk does not end the loop; only an empty chunk or an
				// abort does.
				if (nDiscoveredPhotos <= 0 || scanner.isAborted()) {
					break;
				}
			}
		} finally {
			// The scanner is closed even when a chunk write throws something other than the two
			// exceptions storeScannedItems catches.
			scanner.close();
		}

		long scanElapsedTime = SystemClock.elapsedRealtime() - scanStartTime;

		if (totalDiscoveredPhotos == 0) {
			Log.d(TAG, "There are no new local undiscovered photos from " + UiUtils.epochTimeToString(scanFrom) +
					". Nothing to do here! Took " + (scanElapsedTime / 1000) + " seconds");
		} else {
			Log.d(TAG, "Scanning is fully done. We imported the " + totalDiscoveredPhotos +
					" newly discovered photos added from " + UiUtils.epochTimeToString(scanFrom) +
					". Took " + (scanElapsedTime / 1000) + " seconds");

			Broadcasts.SyncStatusChangeBroadcasts.send(this, "com.brivelin.android.NEW_DISCOVERED");

			/*
			 * Only move the last scan time forward when the whole scan
			 * succeeded.
			 */
			if (anyErrors || stopped || scanner.isAborted()) {
				Log.w(TAG, "Keep the last scan time untouched: " + scanner.getLatestScanned());
			} else {
				Log.d(TAG, "Set the last scan time to " + scanner.getLatestScanned());
				long latestScannedTime = scanner.getLatestScanned();

				// The stored time never exceeds this run's start: a latest scanned value of 1700
				// against a start of 1600 stores 1600.
				if (latestScannedTime > startTimeInSeconds) {
					latestScannedTime = startTimeInSeconds;
				}

				BriveLinCentral.putLong("latestAddedDate", latestScannedTime);
			}
		}

		/*
		 * Report the total amount of local photos only after the first complete
		 * scan.
		 */
		if (scanFrom == -1 && !scanner.isAborted()) {
			MixpanelProvider.getAndroid().addProfileProperty("Local photos", totalDiscoveredPhotos);
		}

		/*
		 * There's new items to discover so we'll have to do another scan cycle.
		 */
		if (scanner.isAborted()) {
			Log.w(TAG, "The scan was aborted. Let's try again in a little bit");

			// The one-second pause before rebroadcasting is best effort; any exception, an
			// interruption included, just ends it early.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			Broadcasts.SyncStatusChangeBroadcasts.send(this, "com.brivelin.android.NEW_UNDISCOVERED");
		}
	}

	/**
	 * Returns true when the batch was applied and false on the two caught exceptions, with nothing
	 * retried; an empty list applies an empty batch and returns true.
	 */
	private boolean storeScannedItems(List<Upload> discoveredPhotos) {
		boolean stored = false;
		TemporaryDbUtil dbUtil = new TemporaryDbUtil(TAG, getContentResolver());
		ArrayList<ContentProviderOperation> dbOperations = new ArrayList<ContentProviderOperation>();
		for (Upload upload : discoveredPhotos) {
			dbUtil.updateOrInsertLocalItem(dbOperations, upload);
		}

		try {
			getContentResolver().applyBatch(BriveLinContract.CONTENT_AUTHORITY, dbOperations);
			stored = true;
		} catch (RemoteException e) {
			Log.e(TAG, "Can't write the items into the DB", e);
		} catch (OperationApplicationException e) {
			Log.e(TAG, "Can't write the items into the DB", e);
		}

		return stored;
	}

	@Override
	protected boolean isAllowedToWork() {
		return true;
	}

	@Override
	public void onDestroy() {
		// Reschedule the service in case we have an active account.
		if (!BriveLinCentral.isEmptyToken()) {
			Alarms.scheduleScanService(getApplicationContext());
		}

		super.onDestroy();
	}
}
