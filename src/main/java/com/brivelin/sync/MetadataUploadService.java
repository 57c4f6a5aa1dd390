/*
 * Uploads the metadata of locally discovered items to the backend in batches and records the
 * outcome in the DB. A run picks items still in the just-discovered state, optionally creates
 * backend labels for their local folder names and attaches those label ids, then posts all the
 * uploads as one gzipped JSON object. The sync thread blocks on a one-count latch until the
 * response handler has stored the backend's answer or given up. It then reads the handler's
 * succeeded and failed lists to mark the failures and report both counts.
 */
package com.brivelin.sync;

import android.content.ContentProviderOperation;
import android.database.sqlite.SQLiteConstraintException;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBManager;
import com.brivelin.db.TemporaryDbUtil;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.model.Label;
import com.brivelin.model.Upload;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.AsyncHttpResponseHandler;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.network.http.SyncHttpClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.utils.Lists;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

public class MetadataUploadService extends BatchedSyncService {

	private static final String TAG = MetadataUploadService.class.getSimpleName();

	private final static int METADATA_UPLOAD_BATCH_SIZE = 20;

	public MetadataUploadService() {
		super(TAG);
	}

	public MetadataUploadService(String name) {
		super(name);
	}

	@Override
	protected void updateSyncProgress() {
		/* We only count the success or failures of the upload response. */
	}

	/**
	 * Returns the metadata batch size; findSourceItems caps its query at whatever batch size it is
	 * given.
	 */
	@Override
	protected int getBatchSize() {
		return METADATA_UPLOAD_BATCH_SIZE;
	}

	@Override
	protected List<Upload> findSourceItems(int batchSize) {
		// Only items still in the JUST_DISCOVERED state are picked, at most batchSize of them.
		return ServiceUtil.findItemsBySyncStates(TAG, getContentResolver(),
				Arrays.asList(ItemSyncState.JUST_DISCOVERED), batchSize);
	}

	@Override
	protected Pair<Integer, Integer> syncItems(List<Upload> sourceItems) {
		long labelCreationStart = SystemClock.uptimeMillis();

		boolean importFolders = BriveLinCentral.shouldImportFolders();

		// Labels are created only when folder import is on; syncLabels also sets the new label id
		// on each item whose folder label it creates.
		if (importFolders) {
			int labelsCreated = syncLabels(BriveLinCentral.getData().user.userId, sourceItems, createSyncHttpClient());
			Log.d(TAG, "Created " + labelsCreated + " labels in the backend. Took "
					+ (SystemClock.uptimeMillis() - labelCreationStart) + " ms");
		}

		/* Set the labels to the items */
		for (Upload upload : sourceItems) {
			// The lookup by folder name yields -1 when no local label has that name, and the item
			// then keeps its labels; with folder import off, a found id is ignored as well.
			long idLabel = DBManager.getInstance().getLabelIdByName(upload.getLocalFolderName());
			if (importFolders && idLabel != -1) {
				upload.getItem().labels = new long[] { idLabel };
			}
		}

		/* Upload the metadata and wait for the response */
		TemporaryDbUtil dbUtil = new TemporaryDbUtil(TAG, getContentResolver());
		// One count is enough: each path that ends the request (handler success, failure or
		// finish, or an exception inside uploadMetadata) counts down, and extra countDown calls on
		// a latch already at zero have no effect.
		CountDownLatch allMetadataUploadedLatch = new CountDownLatch(1);
		MetadataUploadResponseHandler metadataResponseHandler =
				new MetadataUploadResponseHandler(allMetadataUploadedLatch, dbUtil, sourceItems);
		uploadMetadata(sourceItems, metadataResponseHandler, allMetadataUploadedLatch);

		try {
			// The return of await after a countDown also makes the handler's list assignments
			// visible to this thread. If interrupted, the handler's lists are read as they stand;
			// until a callback runs, failed holds the whole request.
			allMetadataUploadedLatch.await();
		} catch (InterruptedException e) {
			Log.e(TAG, "Interrupted while waiting for the metadata upload", e);
		}

		/*
		 * Mark the items whose metadata upload failed as
		 * FAILED_TO_UPLOAD_METADATA
		 */
		List<Upload> succeededItems = metadataResponseHandler.getSucceeded();
		List<Upload> failedItems = metadataResponseHandler.getFailed();

		if (!failedItems.isEmpty()) {
			Log.w(TAG, "Mark the following " + failedItems.size() + " items as metadata-failed: " + failedItems);
			markAsFailed(failedItems);
		}

		// Returns the succeeded and failed counts; for a 20-item request whose response is stored
		// without error this is (n, 0), where n is the number of uploads the backend sent back
		// rather than necessarily 20.
		return new Pair<Integer, Integer>(succeededItems.size(), failedItems.size());
	}

	/**
	 * Returns how many labels it created. Each upload whose local folder name has no label in the
	 * local DB gets one created through ServiceUtil, and that label's id replaces the item's
	 * labels.
	 */
	private int syncLabels(long userId, List<Upload> itemsToUpload, SyncHttpClient httpClient) {
		int nCreated = 0;
		/* Create the labels that don't exist locally yet in the backend */
		for (Upload upload : itemsToUpload) {
			String labelName = upload.getLocalFolderName();
			if (!DBManager.getInstance().labelExistsByName(labelName)) {
				Label newLabel = ServiceUtil.updateLabelsInLocalStorageAndInBackend(
						userId, labelName, upload.getItem().galleryID, httpClient);

				upload.getItem().labels = new long[] { newLabel.labelId };

				++nCreated;
				if (BriveLinConfig.BACKEND.isVerboseLogging()) {
					Log.v(TAG, "Created the label " + newLabel + " in the backend");
				}
			}
		}

		return nCreated;
	}

	@Override
	protected String getBroadcastToAnnounceSyncEnd() {
		return "com.brivelin.android.NEW_PARTIALLY_SYNCED";
	}

	private void uploadMetadata(List<Upload> itemsToUpload, AsyncHttpResponseHandler responseHandler,
			CountDownLatch allMetadataUploadedLatch) {

		try {
			JsonElement toJsonTree = new Gson().toJsonTree(itemsToUpload,
					new TypeToken<List<Upload>>() {
					}.getType());
			// The request body is an object whose uploads member holds the serialized list.
			JsonObject jRoot = new JsonObject();
			jRoot.add("uploads", toJsonTree);

			ByteArrayEntity entity = encodeMetadata(jRoot.getAsJsonObject().toString().getBytes());
			BriveLinRestClient.postItemMeta(entity, responseHandler);
		} catch (IOException e) {
			Log.e(TAG, "Failed to compress the metadata for the items" + itemsToUpload, e);
			DBManager.getInstance().updateSyncState(getItemsFromUploads(itemsToUpload),
					ItemSyncState.INVALID_IO);
			allMetadataUploadedLatch.countDown();
		} catch (Exception e) {
			Log.e(TAG, "Unknown exception while uploading the metadata for " + itemsToUpload, e);
			DBManager.getInstance().updateSyncState(getItemsFromUploads(itemsToUpload),
					ItemSyncState.INVALID_UNKNOWN);
			allMetadataUploadedLatch.countDown();
		}
	}

	/**
	 * Gzips the whole body in memory and tags the entity with gzip content encoding.
	 */
	private ByteArrayEntity encodeMetadata(byte[] bytes) throws IOException {
		ByteArrayOutputStream arr = new ByteArrayOutputStream();
		OutputStream zipper = new GZIPOutputStream(arr);
		zipper.write(bytes);
		// close finishes the gzip stream and writes its trailer; reading arr before it would give
		// incomplete compressed data.
		zipper.close();

		ByteArrayEntity entity = new ByteArrayEntity(arr.toByteArray());
		entity.setContentEncoding("gzip");

		return entity;
	}

	/**
	 * Collects the Item of each upload, in order, for the bulk state update.
	 */
	private final static List<Item> getItemsFromUploads(List<Upload> uploads) {
		List<Item> items = new LinkedList<Item>();

		for (Upload upload : uploads) {
			items.add(upload.getItem());
		}

		return items;
	}

	@Override
	protected void markAsFailed(List<Upload> items) {
		// Each failed upload's row is found by its source item id used as the gallery id and set
		// to FAILED_TO_UPLOAD_METADATA, one update per upload.
		TemporaryDbUtil dbUtil = new TemporaryDbUtil(TAG, getContentResolver());
		for (Upload upload : items) {
			dbUtil.updateItemStateByGalleryId(Long.valueOf(upload.getSourceItemId()),
					ItemSyncState.FAILED_TO_UPLOAD_METADATA);
		}
	}

	/**
	 * Holds the outcome of one metadata request; succeeded and failed are replaced wholesale by
	 * the callbacks and read by the sync thread once the latch is released.
	 */
	private final class MetadataUploadResponseHandler extends BackendResponseHandler {
		private final CountDownLatch latch;
		private final TemporaryDbUtil dbUtil;
		private final List<Upload> itemsInRequest;
		private List<Upload> succeeded;
		private List<Upload> failed;

		public MetadataUploadResponseHandler(CountDownLatch latch, TemporaryDbUtil dbUtil,
				List<Upload> itemsInRequest) {
			this.latch = latch;
			this.dbUtil = dbUtil;
			this.itemsInRequest = itemsInRequest;

			succeeded = new ArrayList<Upload>();
			// Until a callback reports otherwise, the whole request counts as failed, so a request
			// that ends with no result is marked failed.
			failed = itemsInRequest;
		}

		@Override
		public void onSuccess(JsonElement response) {
			List<Upload> uploads = Collections.emptyList();
			try {
				// The response is an array of uploads
				uploads = new Gson().fromJson(response.toString(), new TypeToken<List<Upload>>() {
				}.getType());

				Log.d(TAG, "The backend ackowledged the metadata upload for " + uploads.size() + " items");

				ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
				for (int i = 0; i < uploads.size(); i++) {
					Upload upload = uploads.get(i);
					// All results are queued into one batch; if parsing, queuing or applying
					// throws, the whole request, not just the uploads from the response, counts as
					// failed.
					dbUtil.storeUploadResult(batch, upload);
				}

				getContentResolver().applyBatch(BriveLinContract.CONTENT_AUTHORITY, batch);
				// On success both lists come from the response, so an upload the backend did not
				// send back is in neither list.
				succeeded = uploads;
				failed = Collections.emptyList();
			} catch (SQLiteConstraintException e) {
				Log.e(TAG, "Some DB constraint was violated while updating the metadata for "
						+ uploads);
				succeeded = Collections.emptyList();
				failed = itemsInRequest;
			} catch (Exception e) {
				Log.e(TAG, "Could not update the database info about the metadata of " + uploads, e);
				succeeded = Collections.emptyList();
				failed = itemsInRequest;
			} finally {
				/*
				 * Count down no matter what so the waiting sync thread is
				 * released.
				 */
				latch.countDown();
			}

		}

		@Override
		public void onFailure(Throwable e) {
			Log.e(TAG, "Failed to upload the metadata", e);
			succeeded = Collections.emptyList();
			failed = itemsInRequest;

			/*
			 * Count down no matter what so the waiting sync thread is
			 * released.
			 */
			latch.countDown();

			// The latch is released before the base failure handling runs.
			super.onFailure(e);
		}

		@Override
		protected void sendFinishMessage() {
			// Counts down again on the finish path; on a latch already released this does nothing.
			super.sendFinishMessage();
			/*
			 * Release the waiting sync thread once the request has finished
			 */
			latch.countDown();
		}

		List<Upload> getSucceeded() {
			return succeeded;
		}

		List<Upload> getFailed() {
			return failed;
		}
	}
}
