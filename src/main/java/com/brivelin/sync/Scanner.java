/*
 * Reads new photos from the device's MediaStore image table and turns each row into an Upload
 * holding an Item with size, dimensions, SHA-1 fingerprint and capture time. A caller constructs
 * it and calls init to open a cursor of images added after a given time. It then calls scanNext
 * repeatedly to pull batches, and finally calls close. When a row still reports size 0 shortly
 * after being added, scanNext abandons the batch, sets the aborted flag and bumps a retry counter
 * kept in BriveLinCentral, so a later run can try again.
 */
package com.brivelin.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.util.Log;

import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.Fingerprint;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.model.SourceRef;
import com.brivelin.model.Upload;
import com.brivelin.utils.Utils;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

class Scanner {

	private static final String TAG = Scanner.class.getSimpleName();

	private static final Uri URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/**
	 * Rows come newest capture time first, so each batch starts with the most recently taken
	 * photos.
	 */
	private static final String ORDER = ImageColumns.DATE_TAKEN + " DESC";

	private static final String[] PROJECTION = new String[]{
		ImageColumns._ID,
		ImageColumns.DATA,
		ImageColumns.DISPLAY_NAME,
		ImageColumns.DATE_TAKEN,
		ImageColumns.MIME_TYPE,
		ImageColumns.ORIENTATION,
		ImageColumns.LATITUDE,
		ImageColumns.LONGITUDE,
		ImageColumns.DATE_ADDED,
		ImageColumns.DATE_MODIFIED,
		ImageColumns.SIZE,
	};

	private static final long ZERO_FILE_SIZE = 0;

	private final ContentResolver resolver;
	private final long userId;

	/**
	 * Null until init runs; scanNext uses it directly, so init must be called first.
	 */
	private Cursor cursor = null;
	/**
	 * Highest DATE_ADDED returned so far, in MediaStore's seconds; it only grows.
	 */
	private long latestScanned = 0;
	/**
	 * Set when the last scanNext stopped on a zero-size row, cleared when a batch finishes
	 * normally.
	 */
	private boolean aborted = false;

	Scanner(ContentResolver resolver, long userId) {
		this.resolver = resolver;
		this.userId = userId;
	}

	void init(long fromDate) {
		// DATE_ADDED holds seconds since the epoch, so fromDate must use the same unit.
		String selection = ImageColumns.DATE_ADDED + " > ?";
		String photoScannerMask = BriveLinApplication.getInstance().
			getResources().getString(R.string.photo_scanner_mask);
		// The resource mask is appended verbatim after LIKE, so it must already be a quoted SQL
		// pattern; an empty mask leaves only the date filter.
		if (photoScannerMask != null && !TextUtils.isEmpty(photoScannerMask))
			selection += " AND " + ImageColumns.DATA + " like " + photoScannerMask;
		String[] selectionArgs = new String[]{String.valueOf(fromDate)};
		cursor = resolver.query(URI, PROJECTION, selection, selectionArgs, ORDER);
	}

	List<Upload> scanNext(int howMany) {

		List<Upload> newItems = new LinkedList<Upload>();
		// Read once per call; it counts consecutive batches that ended in a retry.
		int abortsSoFar = BriveLinCentral.getInt("scanRetriesInARow", 0);

		int soFar = 0;

		// Stops after howMany rows or at the cursor's end; the cursor keeps its position, so the
		// next call continues from the following row.
		while (soFar < howMany && cursor.moveToNext()) {

			final String caption = cursor.getString(
				cursor.getColumnIndex(ImageColumns.DISPLAY_NAME));

			if (zeroSizeInProvider(cursor)) {

				// A zero-size row added 30 or more seconds ago is skipped for good and does not
				// count towards howMany.
				if (!justAdded(cursor)) {
					MixpanelProvider.getAndroid().trackNastyError(
						"null_item_body",
						"too much time in scanner");

					Log.e(TAG, "The size for \"" + caption + "\" is still 0. " +
						"It was taken more than " + MAX_SECONDS_FROM_PHOTO_ADDED +
						" seconds ago, so we will skip it");
					continue;
				}

				// After 60 retries in a row a zero-size row is skipped instead, so one stuck photo
				// cannot block scanning indefinitely.
				if (abortsSoFar >= 60) {
					MixpanelProvider.getAndroid().trackNastyError(
						"null_item_body",
						"too many aborts in scanner");

					Log.e(TAG, "The size for \"" + caption + "\" is still 0. " +
						"We have aborted more " +
						60 +
						" times, so we will skip it");
					continue;
				}

				Log.w(TAG, "The size for \"" + caption + "\" is still 0. " +
					"It was taken less than " + MAX_SECONDS_FROM_PHOTO_ADDED +
					" seconds ago, so let's re-try later");
				// The counter is persisted, so the 60-retry cap holds across Scanner instances.
				BriveLinCentral.putInt("scanRetriesInARow", abortsSoFar + 1);
				aborted = true;
				// Rows already converted in this call are discarded; the returned empty list is
				// immutable, so callers must not add to it.
				newItems = Collections.emptyList();
				return newItems;
			}

			Upload upload = uploadFromScannerCursor(cursor, userId);
			// Only converted rows update this value; skipped zero-size rows do not.
			latestScanned = Math.max(latestScanned, cursor.getLong(
				cursor.getColumnIndex(ImageColumns.DATE_ADDED)));
			if (BriveLinConfig.BACKEND.isVerboseLogging())
				Log.v(TAG, "Found a new undiscovered image in the local phone: " + upload);
			newItems.add(upload);
			++soFar;
		}

		// Reached only when the batch ends without a retry, resetting both the flag and the
		// persisted counter.
		aborted = false;
		BriveLinCentral.putInt("scanRetriesInARow", 0);
		return newItems;
	}

	private boolean zeroSizeInProvider(Cursor cursor) {
		long fileSizeSupposedly = cursor.getLong(cursor.getColumnIndex(ImageColumns.SIZE));
		return (fileSizeSupposedly == ZERO_FILE_SIZE);
	}

	/**
	 * Window in seconds after DATE_ADDED during which a zero-size row is treated as still being
	 * written.
	 */
	private static final int MAX_SECONDS_FROM_PHOTO_ADDED = 30;

	private boolean justAdded(Cursor cursor) {
		long photoAddedDate = cursor.getLong(cursor.getColumnIndex(ImageColumns.DATE_ADDED));
		// Milliseconds are divided down to seconds to match DATE_ADDED; the time zone does not
		// change the epoch value.
		long currentTimeInSeconds =
			Calendar.getInstance(TimeZone.getDefault()).getTime().getTime() / 1000;

		if (BriveLinConfig.BACKEND.isDebugServices()) {
			String caption = cursor.getString(cursor.getColumnIndex(ImageColumns.DISPLAY_NAME));
			Log.v(TAG, "The photo \"" + caption + "\" was added " +
				(currentTimeInSeconds - photoAddedDate) + " seconds ago");
		}

		// Example: added at 1000 s and now 1020 s gives 20 < 30, so the caller retries; at 1030 s
		// the difference is 30 and the row is skipped.
		return currentTimeInSeconds - photoAddedDate < MAX_SECONDS_FROM_PHOTO_ADDED;
	}

	public boolean isAborted() {
		return aborted;
	}

	/**
	 * The MediaStore _ID becomes the Upload's source id as text, and the file's parent directory
	 * name becomes its folder name, so /sdcard/DCIM/Camera/a.jpg gives Camera.
	 */
	private static Upload uploadFromScannerCursor(Cursor externalContentCursor, long userId) {

		String filePath = externalContentCursor.getString(
			externalContentCursor.getColumnIndex(MediaStore.MediaColumns.DATA));

		File file = new File(filePath);
		long sourceItemId = externalContentCursor.getLong(
			externalContentCursor.getColumnIndex(MediaStore.MediaColumns._ID));
		Item item = itemFromScannerCursor(externalContentCursor, userId);
		String localFolderName = file.getParentFile().getName();

		return new Upload(String.valueOf(sourceItemId), item, localFolderName);
	}

	long getLatestScanned() {
		return latestScanned;
	}

	private static Item itemFromScannerCursor(Cursor externalContentCursor, long userId) {

		String filePath = externalContentCursor.getString(
			externalContentCursor.getColumnIndex(MediaStore.MediaColumns.DATA));

		File file = new File(filePath);
		// Size comes from the file itself rather than the provider's SIZE column, and may block up
		// to 20 seconds.
		long fileSize = getFileSize(file);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, filling outWidth and outHeight without allocating pixel
		// memory.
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

		Item item = new Item();
		item.ownerId = userId;
		item.caption = sCaption;
		item.contentType = sMimeType;
		// Both created and modified take DATE_TAKEN, which MediaStore stores in milliseconds.
		item.created = timeTaken;
		item.modified = timeTaken;
		item.width = (int) width;
		item.height = (int) height;
		item.size = fileSize;
		// Version 1 fingerprint over the SHA-1 of the whole file, which reads every byte on this
		// thread.
		item.localPath = filePath;
		item.fingerprint = new Fingerprint(1L,
			Utils.computeSha1(file));
		item.galleryID = externalContentCursor.getLong(
			externalContentCursor.getColumnIndex(MediaStore.MediaColumns._ID));
		item.labels = new long[0];
		item.sources = new SourceRef[0];
		item.uploadState = ItemSyncState.JUST_DISCOVERED;

		// An empty fingerprint or zero size is only reported; the item is still returned with that
		// value.
		if (TextUtils.isEmpty(item.fingerprint.value)) {
			MixpanelProvider.getAndroid().trackNastyError(
				"null_item_body", "empty fingerprint in scanner");
		}

		if (fileSize == 0)
			MixpanelProvider.getAndroid().trackNastyError(
				"null_item_body", "0 filesize in scanner");

		return item;
	}

	private static long getFileSize(File file) {
		long fileSize = 0;
		// A missing file reports 0 without polling.
		if (file.exists()) {
			// A zero length may mean the file is still being written, so it is polled before
			// giving up.
			if (file.length() > 0)
				fileSize = file.length();
			else if (isFileReallyAvailable(file))
				fileSize = file.length();
			else {
				Log.w(TAG, "The file " + file.getName() + " was not available. Will report size 0");
			}
		}
		return fileSize;
	}

	/**
	 * Polls the file length every 200 ms for up to 20 seconds until it becomes non-zero.
	 */
	private static boolean isFileReallyAvailable(File file) {
		// A reporting failure is swallowed so the polling still runs.
		try {
			MixpanelProvider.getAndroid().trackNastyError(
				"null_item_body",
				"isFileReallyAvailable called in scanner");
		} catch (Exception e) {
			;
		}

		long timeSlept = 0;
		boolean shouldStop = false;
		// Sleep precedes each check, so the first read is at 200 ms; if the length turns positive
		// at 450 ms, checks at 200 and 400 fail and 600 succeeds. At most 100 checks run.
		do {
			try {
				Thread.sleep(200L);
			} catch (Exception e) {
				;
			}
			shouldStop = file.length() > 0;
			timeSlept += 200L;
		} while (!shouldStop && timeSlept < 20000L);

		Log.d(TAG, "It took us " + timeSlept + " ms to get the size for the file " + file.getName());

		return shouldStop;
	}

	/**
	 * When Utils.isNeedExchangeWidthAndHeight is true for the EXIF orientation, getWidth returns
	 * the decoded height and getHeight the decoded width; each reads the EXIF data separately.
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
	 * Does nothing if init was never called.
	 */
	void close() {
		if (cursor != null)
			cursor.close();
	}

}
