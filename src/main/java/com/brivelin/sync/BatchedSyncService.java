package com.brivelin.sync;

import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.brivelin.model.Upload;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.network.http.SyncHttpClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.utils.Broadcasts;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.Collections;
import java.util.List;

/**
 * Encapsulates the logic of iterating over items to be e.g. uploaded, splitting them in
 * batches, uploading them and updating the progress accordingly.
 */
abstract class BatchedSyncService extends UploadService {

  // ========================= C O N S T R U C T O R ============================= //
  public BatchedSyncService(String name) {
		super(name);
    this.name = name;
	}

  // ====================== P R O T E C T E D   M E T H O D S ========================== //

  @Override protected final boolean shouldAnnounceSync() {
    return hadItemsToSync();
  }

  /**
   * Syncs in batches until a batch is short, repeats, fills storage or the service is stopped.
   */
  @Override protected final void onHandleIntent(
      Intent intent, long userId, SyncHttpClient syncHttpClient) {
    if (hadItemsToSync()) {
      updateSyncProgress();
      int
          totalItemsSynced = 0;
      try {
        int
            batchSize = getBatchSize();
        Log.d(TAG, "(" + name + ") Will start to sync in batches of " + batchSize + " items");

        List<Upload> previousBatchFromData = Collections.emptyList();
        while (true) {
          // The batch size is read again each pass, so it may differ from the logged value if
          // getBatchSize changes.
          final List<Upload> batchFromData = findSourceItems(getBatchSize());
          Log.d(TAG, "(" + name + ") Found " + batchFromData.size() + " items to be synced");

          // An identical batch means the previous items were neither marked as synced nor as
          // failed, so we stop here instead of looping forever
          if (batchFromData.equals(previousBatchFromData)) {
            String identicalResultError = "Identical batch of " + batchFromData.size()
                + " for the " + name;
            Log.w(TAG, "(" + name + ") This batch is identical to the last one (!)."
                + " Let's abort mission");
            MixpanelProvider.getAndroid().trackNastyError("repeated_batch", identicalResultError);
            break;
          }

          try {
            Pair<Integer,Integer> syncResult = syncItems(batchFromData);
            Log.i(TAG, "(" + name + ") Synced " + syncResult.first + " items successfully in"
                + " this batch. " + (syncResult.second == 0 ? "None failed"
                : "The other " + syncResult.second + " failed"));
          } catch (BackendResponseHandler.StorageFullException e) {
            Log.w(TAG, "(" + name + ") Storage is full. We'll cancel this batch of "
                + batchFromData.size() + " items");
            break;
          } catch (Exception e) {
            Log.w(TAG, "(" + name + ") This batch of " + batchFromData + " failed unexpectedly."
                + " Will mark all the items as failed");
            markAsFailed(batchFromData);
          }

          // Counts every item of the batch, including the ones that failed
          totalItemsSynced += batchFromData.size();

          // Sent after every batch, not only at the end of the sync.
          Broadcasts.SyncStatusChangeBroadcasts.send(this, getBroadcastToAnnounceSyncEnd());
          if (batchFromData.size() > 0) {
            getContentResolver().notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null,
                false);
          }

          if (stopped) {
            Log.i(TAG, "Got the stop termination for " + name);
            break;
          }

          // A batch smaller than requested means there are no more items to sync
          if (batchFromData.size() < getBatchSize()) {
            break;
          }
          previousBatchFromData = batchFromData;
        }
      } finally {
        Log.i(TAG, "(" + name + ") We are done. " + totalItemsSynced + " were synced in batches of "
            + getBatchSize());
        // Runs even if a batch throws something other than what is caught above.
        updateSyncProgress();
      }
    } else {
      Log.d(TAG, "(" + name + ") Nothing to do here!");
    }
  }

  @Override protected boolean anyItemsToSync() {
    // Fetches a single item just to test whether any are pending.
    final List<Upload> itemsFromData = findSourceItems(1);
    return itemsFromData != null && !itemsFromData.isEmpty();
  }

  // ====================== A B S T R A C T  M E T H O D S ========================== //

  protected abstract int getBatchSize();

  /**
   * Returns at most totalItems items that still need syncing; the result must not be null because
   * the loop reads its size.
   */
  protected abstract List<Upload> findSourceItems(int totalItems);

  /**
   * Sync the items in the list with the server.
   *
   * @return a pair, where first is the total of successful items and the second is the total of
   * failed ones.
   * @throws com.brivelin.network.http.BackendResponseHandler.StorageFullException
   */
  protected abstract Pair<Integer, Integer> syncItems(List<Upload> items)
      throws BackendResponseHandler.StorageFullException;

  /**
   * Must change the items' state so that they are not returned by findSourceItems again.
   */
  protected abstract void markAsFailed(List<Upload> items);

  protected abstract void updateSyncProgress();

  protected abstract String getBroadcastToAnnounceSyncEnd();

  // =============================== F I E L D S ============================ //

  private static final String TAG = BatchedSyncService.class.getSimpleName();

  private final String name;
}
