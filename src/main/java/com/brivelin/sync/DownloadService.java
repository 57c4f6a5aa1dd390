package com.brivelin.sync;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.TemporaryDbUtil;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.model.Revision;
import com.brivelin.model.SourceRef;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.RequestParams;
import com.brivelin.network.http.SyncHttpClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.responsehandler.LabelResponseHandler;
import com.brivelin.responsehandler.SourceResponseHandler;
import com.brivelin.utils.Broadcasts;
import com.brivelin.utils.Lists;
import com.brivelin.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This service is responsible for copying all the metadata from the backend to
 * the DB.
 * 
 * <p>
 * It fetches all the revisions from last ones (added or modified) to the latest
 * one.
 * </p>
 * 
 * <p>
 * A revision maps to a specific item state (added or updated) and contains a
 * list of sources and labels to come. These sources and labels must be fetched
 * from the backend.
 * </p>
 * 
 * <p>
 * Each run stores the items of a series of revisions until a maximum number of
 * items has been stored and then it stops.
 * </p>
 */
public class DownloadService extends DataIntensiveSyncService {

	/**
	 * Log tag, and also the default service name passed to the superclass by the no-argument
	 * constructor.
	 */
	private static final String TAG = DownloadService.class.getSimpleName();

	/**
	 * Maximum number of items stored in the DB during a single run.
	 */
	private static final int INSERTS_OR_UPDATES_BATCH_SIZE = 100;

	public DownloadService() {
		super(TAG);
	}

	public DownloadService(String name) {
		super(name);
	}

	/*
	 * Don't announce syncing if there are no items to download
	 */
	@Override
	protected boolean shouldAnnounceSync() {
		return hadItemsToSync();
	}

	@Override
	protected boolean anyItemsToSync() {
		boolean result = false;

		if (!BriveLinCentral.isEmptyToken()) {
			long remoteHeadRevision = BriveLinCentral.getData().storage.getHeadRevision();
			long localHeadRevision = BriveLinCentral.getLong("local_head_revision", 0);

			if (remoteHeadRevision > localHeadRevision) {
				result = true;
			}
		}

		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent, long userId, SyncHttpClient syncHttpClient) {
		// The head revisions are read again here rather than reused from the check, so the loop
		// targets the remote head as stored right now.
		if (anyItemsToSync()) {
			long remoteHeadRevision = BriveLinCentral.getData().storage.getHeadRevision();
			long localHeadRevision = BriveLinCentral.getLong("local_head_revision", 0);
			List<Item> allItemUpdates = new ArrayList<Item>();

			int nActualOperations = 0;
			long newLocalHeadRevision = localHeadRevision;

			Log.d(TAG, "The remote head revision is " + remoteHeadRevision + " whereas the local one is " +
					newLocalHeadRevision + ". Let's ask the backend for more.");

			// Each round asks for revisions from the current local head, advances it to the
			// returned maxRevision and stores those items. The loop stops after about 100 stored
			// items, once the remote head is reached, or when stopped. The count is checked only
			// after a round, so one large round can go well past 100.
			do {
				long remoteFetchStart = SystemClock.uptimeMillis();

				Revision bunchOfRevisions = requestNextRevisions(userId, syncHttpClient, newLocalHeadRevision);

				if (null != bunchOfRevisions) {
					// Update the storage object in our central so other things
					// other than an Item are aware of the new backend freespace
					BriveLinCentral.getInstance().setStorage(bunchOfRevisions.storage);
				} else {
					Log.w(TAG, "Failed to retrieve the next revisions. Will stay in the current one");
					// Breaking here keeps newLocalHeadRevision at the last fetched revision, so
					// the next run starts again from that point.
					break;
				}

				List<Item> newItemUpdates = bunchOfRevisions.getItems();

				// The returned count is -1 when applying the batch fails. The local head then stays
				// at the last stored revision, so the next run fetches these revisions again.
				int nSaved = saveOrUpdateItemsInDb(newItemUpdates);
				if (nSaved < 0) {
					Log.w(TAG, "Failed to store the revisions " + bunchOfRevisions + ". Will stay in the current one");
					break;
				}
				allItemUpdates.addAll(newItemUpdates);
				newLocalHeadRevision = bunchOfRevisions.maxRevision;
				nActualOperations += nSaved;

				Log.d(TAG, "Fetched the revisions " + bunchOfRevisions + ". Items uploaded or inserted: " + nSaved
						+ ". Took " + (SystemClock.uptimeMillis() - remoteFetchStart) + " ms");

				/*
				 * Try to avoid blocking the sync process for too long by
				 * storing at most a certain amount of items.
				 */
			} while (nActualOperations < INSERTS_OR_UPDATES_BATCH_SIZE &&
					remoteHeadRevision > newLocalHeadRevision && !stopped);

			/*
			 * Fetch the sources and labels referenced by the downloaded items.
			 */
			updateLabelsAndSources(userId, allItemUpdates);

			Log.d(TAG, "Inserted or updated " + nActualOperations + " items in the DB after requesting the revisions "
					+ localHeadRevision + " to " + newLocalHeadRevision
					+ ". The remote revision is " + remoteHeadRevision);

			// The new head is saved even when the loop ended early, so the next run resumes from
			// the last revision fetched.
			BriveLinCentral.putLong("local_head_revision", newLocalHeadRevision);

			if (nActualOperations > 0) {
				/* Notify all of the observers */
				getContentResolver().notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null, false);
			}

			/*
			 * Instead of announcing we're done syncing, announce that there are
			 * even more new items to be synced :)
			 */
			if (newLocalHeadRevision < remoteHeadRevision) {
				Utils.sendBroadcast(this, "com.brivelin.android.NEW_REMOTE_ITEMS");
			} else {
				Broadcasts.SyncStatusChangeBroadcasts.send(this, "com.brivelin.android.HEADS_SYNCED");
			}
		} else {
			Log.d(TAG, "The local and remote head revisions are in sync. Nothing to do here!");
		}
	}

	/**
	 * Collects the label and source IDs from all the items into sets, so each ID is requested only
	 * once even when many items share it. The requests go out through response handlers and this
	 * method does not wait for them to finish.
	 */
	private void updateLabelsAndSources(long userId, List<Item> items) {
		Set<Long> labelIds = new HashSet<Long>();
		Set<Long> sourceIds = new HashSet<Long>();
		for (Item item : items) {
			for (long labelId : item.labels) {
				labelIds.add(labelId);
			}

			for (SourceRef sourceRef : item.sources) {
				long sourceId = sourceRef.sourceId;
				sourceIds.add(sourceId);
			}
		}

		/* Only download what we need */
		Log.v(TAG, "Will download the labels " + labelIds + " from the backend");
		for (long labelId : labelIds) {
			BriveLinRestClient.retrieveLabel(userId, labelId, new LabelResponseHandler());
		}

		Log.v(TAG, "Will download the sources " + sourceIds + " from the backend");
		for (long sourceId : sourceIds) {
			BriveLinRestClient.retrieveSource(userId, sourceId, new SourceResponseHandler());
		}
	}

	/**
	 * Every item gets its upload state worked out from its own fields before it is queued, and all
	 * the writes go into one batch. Any exception is logged and swallowed, and -1 is returned;
	 * otherwise the list size is returned.
	 */
	private int saveOrUpdateItemsInDb(List<Item> items) {
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		TemporaryDbUtil dbUtil = new TemporaryDbUtil(TAG, getContentResolver());

		try {
			for (Item item : items) {
				item.uploadState = ItemSyncState.inferFromItem(item);
				dbUtil.updateOrInsertItem(batch, item);
			}

			getContentResolver().applyBatch(BriveLinContract.CONTENT_AUTHORITY, batch);
		} catch (RemoteException e) {
			Log.e(TAG, "Could not update the database info about " + items, e);
			return -1;
		} catch (OperationApplicationException e) {
			Log.e(TAG, "Could not update the database info about " + items, e);
			return -1;
		} catch (Exception e) {
			Log.e(TAG, "Could not update the database info about " + items, e);
			return -1;
		}

		return items.size();
	}

	/**
	 * Asks for the user's images from fromRevision upward, sorted by revision in ascending order.
	 * Locked and deleted images are included so that those changes also reach the local DB.
	 */
	private Revision requestNextRevisions(long userId, SyncHttpClient syncHttpClient, long fromRevision) {
		RequestParams params = new RequestParams();
		params.put("minRevision", String.valueOf(fromRevision));
		params.put("includeLocked", String.valueOf(true));
		params.put("includeDeleted", String.valueOf(true));
		params.put("onlyUploaded", String.valueOf(true));
		params.put("sortField", "revision");
		params.put("sortOrder", "asc");

		String absoluteUrl = BriveLinRestClient.getAbsoluteUrl(String.format("users/%1$s/images", userId));
		JsonElement jResponseRevision = syncHttpClient.get(absoluteUrl, params);

		// This returns null when the response element is null or JSON null, and the caller treats
		// null as a failed fetch.
		return new Gson().fromJson(jResponseRevision, Revision.class);
	}
}
