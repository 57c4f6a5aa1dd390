/*
 * Static helpers for the sync code: loading items in given sync states from the local database
 * into Upload objects, creating a label on the backend and then storing it locally, and building
 * an Upload from a MediaStore image row when the caller already holds the file's hash. Both cursor
 * paths map columns onto Item fields by hand, so the column names used here must match the queries
 * that produce the cursors.
 */
package com.brivelin.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import com.brivelin.BriveLinConfig;
import com.brivelin.db.DBManager;
import com.brivelin.db.TemporaryDbUtil;
import com.brivelin.model.Fingerprint;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.model.Label;
import com.brivelin.model.SourceRef;
import com.brivelin.model.Upload;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.SyncHttpClient;
import com.brivelin.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ServiceUtil {

	private static final String TAG = ServiceUtil.class.getSimpleName();

	public static List<Upload> findItemsBySyncStates(String tag, ContentResolver contentResolver,
	                                                 List<ItemSyncState> itemSyncStates) {

		// Integer.MAX_VALUE serves as the max, so this side imposes no practical cap.
		return findItemsBySyncStates(tag, contentResolver, itemSyncStates, Integer.MAX_VALUE);
	}

	static List<Upload> findItemsBySyncStates(String tag, ContentResolver contentResolver,
	                                          List<ItemSyncState> itemSyncStates, int max) {

		List<Upload> uploads = new ArrayList<Upload>();

		// An empty state list returns an empty, mutable list without querying.
		if (itemSyncStates.isEmpty()) {
			Log.w(TAG, "No item states provided: can't find any items");
			return uploads;
		}

		Cursor c = TemporaryDbUtil.dataBySyncState(contentResolver, itemSyncStates, max);

		// A null cursor also yields an empty list rather than an exception.
		if (c == null) {
			Log.w(TAG, "The cursor to find items in the states " + itemSyncStates + " is null: " +
				"did we try too early?");
			return uploads;
		}

		// The cursor is closed in finally so it is released even if mapping a row throws.
		try {
			while (c.moveToNext()) {
				// The same column is read as text here and as a number for galleryID in
				// itemFromDbCursor.
				String sourceItemId = c.getString(c.getColumnIndex("item_local_id"));

				Item item = itemFromDbCursor(c);
				String localFolderName = c.getString(c.getColumnIndex("item_local_folder"));

				Upload upload = new Upload(sourceItemId, item, localFolderName);
				uploads.add(upload);

				// tag is the caller's log tag, so these lines appear under the calling component.
				if (BriveLinConfig.BACKEND.isVerboseLogging())
					Log.v(tag, "Grabbed the item " + item + " to add it to the list of items in " +
						itemSyncStates + " states");
			}
		} finally {
			c.close();
		}

		return uploads;
	}

	static Label updateLabelsInLocalStorageAndInBackend(long userId, String labelName,
	                                                    long fallbackCoverGalleryID,
	                                                    SyncHttpClient httpClient) {

		// The backend call comes first so the stored label is the one the server returned; the
		// fallback cover is set before saving so the stored copy includes it.
		Label newLabel = BriveLinRestClient.addLabelSync(labelName, httpClient, userId);
		newLabel.setFallbackCoverGalleryId(fallbackCoverGalleryID);
		DBManager.getInstance().addNewLabel(newLabel);

		return newLabel;
	}

	/**
	 * The hash comes from the caller and is not computed here; the folder name is the parent
	 * directory of the DATA path.
	 */
	static Upload readNextItemFromFilesystem(String hash, Cursor externalContentCursor, long userId) {

		long sourceItemId = externalContentCursor.getLong(
			externalContentCursor.getColumnIndex(ImageColumns._ID));
		Item item = itemFromExternalMediaCursor(externalContentCursor, hash, userId);
		String localFolderName = new File(item.localPath).getParentFile().getName();

		return new Upload(String.valueOf(sourceItemId), item, localFolderName);
	}

	/**
	 * Same orientation swap as in Scanner: dimensions are exchanged when
	 * Utils.isNeedExchangeWidthAndHeight is true for the file's EXIF orientation.
	 */
	private static long getWidth(String filePath, BitmapFactory.Options options) {
		int orientation = Utils.getExifOrientation(filePath);
		boolean needExchangeWidthAndHeight = Utils.isNeedExchangeWidthAndHeight(orientation);
		return needExchangeWidthAndHeight ? options.outHeight : options.outWidth;
	}

	private static long getHeight(String filePath, BitmapFactory.Options options) {
		int orientation = Utils.getExifOrientation(filePath);
		boolean needExchangeWidthAndHeight = Utils.isNeedExchangeWidthAndHeight(orientation);
		return needExchangeWidthAndHeight ? options.outWidth : options.outHeight;
	}

	/**
	 * Maps a row from TemporaryDbUtil.dataBySyncState column by column; every name read here must
	 * exist in that query's result.
	 */
	private static Item itemFromDbCursor(Cursor c) {
		Item item = new Item();
		item.localDbID = c.getLong(c.getColumnIndex("_id"));
		item.galleryID = c.getLong(c.getColumnIndex("item_local_id"));
		item.itemId = c.getLong(c.getColumnIndex("item_id"));
		item.ownerId = c.getLong(c.getColumnIndex("item_owner_id"));
		item.created = c.getLong(c.getColumnIndex("item_created"));
		item.modified = c.getLong(c.getColumnIndex("item_modified"));
		item.uploaded = c.getLong(c.getColumnIndex("item_uploaded"));
		item.width = c.getInt(c.getColumnIndex("item_width"));
		item.height = c.getInt(c.getColumnIndex("item_height"));
		// String.valueOf turns a null item_type into the text "null".
		item.type = String.valueOf(c.getString(c.getColumnIndex("item_type")));
		item.contentType = c.getString(c.getColumnIndex("item_content_type"));
		item.caption = c.getString(c.getColumnIndex("item_caption"));
		item.size = c.getLong(c.getColumnIndex("item_size"));
		item.uploadedSize = c.getLong(c.getColumnIndex("item_uploadedsize"));
		// Only the value 1 counts as deleted; any other number reads as false.
		item.deleted = c.getInt(c.getColumnIndex("item_deleted")) == 1;
		item.localPath = c.getString(c.getColumnIndex("item_local_path"));
		// The fingerprint is rebuilt as version 1 from the stored value.
		Fingerprint fp = new Fingerprint(1L,
			c.getString(c.getColumnIndex("item_local_fingerprint")));
		item.fingerprint = fp;
		item.revision = c.getLong(c.getColumnIndex("revision"));
		// The stored integer is turned back into a state through ItemSyncState.fromId.
		item.uploadState = ItemSyncState.fromId(
			c.getInt(c.getColumnIndex("item_state_upload")));

		return item;
	}

	private static Item itemFromExternalMediaCursor(Cursor externalContentCursor, String hash, long userId) {

		String filePath = externalContentCursor.getString(
			externalContentCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
		File f = new File(filePath);
		// File.length gives 0 for a missing or still-empty file, and unlike Scanner there is no
		// waiting or retry here.
		long length = f.length();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		long width = getWidth(filePath, options);
		long height = getHeight(filePath, options);

		long timeTaken = externalContentCursor.getLong(
			externalContentCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));

		String sCaption = externalContentCursor.getString(
			externalContentCursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));

		String sMimeType = externalContentCursor.getString(
			externalContentCursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));

		// Unlike the Scanner path, galleryID and uploadState are not set here.
		Item item = new Item();
		item.ownerId = userId;
		item.caption = sCaption;
		item.contentType = sMimeType;
		item.created = timeTaken;
		item.modified = timeTaken;
		item.width = (int) width;
		item.height = (int) height;
		item.size = length;
		item.localPath = filePath;
		item.fingerprint = new Fingerprint(1L, hash);
		item.labels = new long[0];
		item.sources = new SourceRef[0];

		return item;
	}

}
