/*
 * Reads and writes rows of the items table through a ContentResolver, plus link rows in the
 * source-item and label-item tables. Some methods write at once with contentResolver.update, while
 * others only append ContentProviderOperations to a list owned by the caller, so nothing changes
 * until the caller applies that list as a batch. Item rows are matched by item_id, by
 * item_local_id (the gallery id) or by fingerprint. Several write paths do nothing when
 * BriveLinCentral reports an empty token, and they take the user id from
 * BriveLinCentral.getData(). dataBySyncState reads non-deleted items in the chosen states, newest
 * first.
 */
package com.brivelin.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.model.Skeleton;
import com.brivelin.model.SourceRef;
import com.brivelin.model.Upload;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TemporaryDbUtil {

    private static final String TAG = TemporaryDbUtil.class.getSimpleName();

    /**
     * Columns returned by dataBySyncState. Only the first column is qualified with the items table
     * name; the rest are bare column names.
     */
    public static final String[] ITEM_PROJECTION = new String[] {"items._id",
            "item_id", "revision",
            "item_created", "item_modified",
            "item_uploaded", "item_height", "item_width",
            "item_caption", "item_content_type",
            "item_deleted", "item_owner_id", "item_type",
            "item_size", "item_user_id", "item_year",
            "item_month", "item_day",
            "item_state_upload",
            "item_uploadedsize", "item_local_folder",
            "item_local_id", "item_local_path",
            "item_local_fingerprint"};

    private final ContentResolver contentResolver;

    /**
     * Log tag given by the caller and used by most instance logging, while the static TAG is used
     * by the static method and by updateOrInsertItem.
     */
    private final String tag;

    public TemporaryDbUtil(String tag, ContentResolver contentResolver) {
        this.tag = tag;
        this.contentResolver = contentResolver;
    }

    /**
     * Writes the new state at once to rows whose item_id equals itemId, putting the number
     * straight into the selection string. It returns the provider's count of updated rows. A count
     * of zero always logs a warning, but success is logged only with verbose logging on.
     */
    public int updateItemState(long itemId, ItemSyncState newState) {
        ContentValues values = new ContentValues();
        values.put("item_state_upload", newState.getId());
        int nUpdated = contentResolver.update(BriveLinContract.Items.CONTENT_URI, values,
                "item_id" + "=" + itemId, null);

        if (nUpdated > 0 && BriveLinConfig.BACKEND.isVerboseLogging()) {
            Log.v(tag, "Updated the state of the existing item " + itemId + " to " + newState);
        } else if (nUpdated == 0) {
            Log.w(tag,
                    "Failed to update the state of the existing item " + itemId + " to "
                            + newState);
        }
        return nUpdated;
    }

    /**
     * Same as updateItemState, but rows are matched on item_local_id, the gallery id, instead of
     * the item_id.
     */
    public int updateItemStateByGalleryId(long itemGalleryId, ItemSyncState newState) {
        ContentValues values = new ContentValues();
        values.put("item_state_upload", newState.getId());
        int nUpdated = contentResolver.update(BriveLinContract.Items.CONTENT_URI, values,
                "item_local_id" + "=" + itemGalleryId, null);

        if (nUpdated > 0 && BriveLinConfig.BACKEND.isVerboseLogging()) {
            Log.v(tag, "Updated the state of the existing local item " + itemGalleryId + " to "
                    + newState);
        } else if (nUpdated == 0) {
            Log.w(tag, "Failed to update the state of the existing local item " + itemGalleryId
                    + " to " + newState);
        }
        return nUpdated;
    }

    /**
     * Immediate update keyed on item_id, skipped when there is no token. The upload state written
     * comes from itemToContentValues, which derives it from uploadedSize and ignores
     * item.uploadState.
     */
    public void updateItem(Item item) {
        if (!BriveLinCentral.isEmptyToken()) {

            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.v(tag, "Update the existing item " + item);
            }

            Skeleton data = BriveLinCentral.getData();
            ContentValues values = itemToContentValues(item, data.user.userId);
            if (values != null) {
                contentResolver.update(BriveLinContract.Items.CONTENT_URI, values, "item_id" + "="
                        + item.itemId, null);
            }
        }
    }

    /**
     * Handles one upload result and appends the resulting operations to the caller's batch. If the
     * source item id is not a number, parseLong throws and control goes to the catch block.
     */
    public void storeUploadResult(ArrayList<ContentProviderOperation> operations, Upload upload) {
        try {
            long galleryId = Long.parseLong(upload.getSourceItemId());

            // With neither item nor error there is nothing to store, so only an error is logged
            // and tracked, and no operation is added.
            if (upload.getItem() == null && upload.getError() == null) {
                Log.e(tag, "Both the item and the error are null. This is not expected after 2.1.0");
                MixpanelProvider
                        .getAndroid()
                        .trackNastyError("unparseable_backend_response",
                                "Both item and error are null for " + galleryId);
            } else if (upload.getItem() == null) {
                storeUploadError(operations, galleryId, upload.getError());
            } else {
                // The state is recomputed before queuing because withItem writes item.uploadState
                // into the row.
                upload.getItem().uploadState = ItemSyncState.inferFromItem(upload.getItem());
                updateItemWithGalleryId(operations, galleryId, upload.getItem());
            }
        } catch (Exception e) {
            // This path writes at once through the immediate updateItemState, keyed on item_id
            // rather than the gallery id, instead of adding to the batch. Any exception from the
            // queuing helpers lands here too, for example a null fingerprint dereferenced in
            // withItem.
            Log.e(tag, "Unexpected exception while inserting the meta-data for the item " + upload
                    + " in the DB. Will mark it as invalid", e);
            // If the item is null there is no item id to mark, so nothing is marked invalid.
            if (upload.getItem() != null) {
                updateItemState(upload.getItem().itemId, ItemSyncState.INVALID_UNKNOWN);
            }
        }
    }

    /**
     * Maps backend error codes to invalid states on the row with the given gallery id. Only the
     * too-large and too-small codes queue a state change; any other code leaves the row unchanged
     * and is only tracked.
     */
    private void storeUploadError(ArrayList<ContentProviderOperation> operations, long galleryId,
            Upload.UploadError uploadError) {
        if (uploadError.getCode() == BackendResponseHandler.ERROR_ITEM_TOO_LARGE) {
            Log.w(tag, "The item " + galleryId
                    + " is too large. We will mark it as invalid");
            updateItemState(operations, galleryId, ItemSyncState.INVALID_TOO_LARGE);
        } else if (uploadError.getCode() == BackendResponseHandler.ERROR_ITEM_TOO_SMALL) {
            Log.w(tag, "The item " + galleryId
                    + " is too small. We will mark it as invalid");
            updateItemState(operations, galleryId, ItemSyncState.INVALID_TOO_SMALL);
        } else {
            MixpanelProvider.getAndroid().trackNastyError("unexpected_item_error",
                    uploadError.toString());
        }
    }

    /**
     * Queues an update of the row whose item_local_id equals the gallery id, passed as a selection
     * argument. Source and label inserts are appended after it so the batch applies them in that
     * order. The item's fingerprint and uploadState must be non-null because withItem reads both.
     */
    private void updateItemWithGalleryId(ArrayList<ContentProviderOperation> operations, long galleryId, Item item) {

        if (!BriveLinCentral.isEmptyToken()) {

            Skeleton data = BriveLinCentral.getData();

            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(BriveLinContract.Items.CONTENT_URI)
                    .withSelection("item_local_id" + "=?",
                            new String[] {String.valueOf(galleryId)});
            withItem(builder, item, data.user.userId);
            operations.add(builder.build());

            updateSources(operations, item);
            updateLabels(operations, item);

            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.v(tag, "Updated the item " + item + " in the database");
            }
        }
    }

    /**
     * Queues an update matched on the fingerprint value. Without a token or a fingerprint it
     * returns with nothing added to the list.
     */
    public void updateOrInsertItem(ArrayList<ContentProviderOperation> operations, Item item) {
        if (BriveLinCentral.isEmptyToken()) {
            Log.w(TAG, "There is no token: did the user log out?");
            return;
        }

        if (item.fingerprint == null) {
            Log.e(TAG, "The fingerprint for the item " + item
                    + " is null. Can't insert or update it.");
            return;
        }

        Skeleton data = BriveLinCentral.getData();
        ContentProviderOperation.Builder items = ContentProviderOperation
                .newUpdate(BriveLinContract.Items.CONTENT_URI);
        items.withSelection("item_local_fingerprint" + "=?",
                new String[] {item.fingerprint.value});
        withItem(items, item, data.user.userId);
        // withYieldAllowed(true) lets the provider yield the batch transaction after this
        // operation, so a long batch need not hold the database the whole time.
        operations.add(items.withYieldAllowed(true).build());

        updateSources(operations, item);
        updateLabels(operations, item);

        if (BriveLinConfig.BACKEND.isVerboseLogging()) {
            Log.v(tag, "Inserted or updated the new item " + item + " in the database");
        }
    }

    /**
     * Queues an update matched on fingerprint that writes only the local metadata from the upload.
     * It does not set item_id, item_uploaded, item_uploadedsize, item_deleted, item_state_upload
     * or revision. upload.getItem() and its fingerprint must be non-null.
     */
    public void updateOrInsertLocalItem(ArrayList<ContentProviderOperation> operations,
            Upload upload) {
        if (!BriveLinCentral.isEmptyToken()) {
            Item item = upload.getItem();
            Skeleton data = BriveLinCentral.getData();

            ContentProviderOperation.Builder items = ContentProviderOperation
                    .newUpdate(BriveLinContract.Items.CONTENT_URI);
            items.withSelection("item_local_fingerprint" + "=?",
                    new String[] {item.fingerprint.value});
            items.withValue("item_owner_id", item.ownerId)
                    .withValue("item_caption", item.caption)
                    .withValue("item_content_type", item.contentType)
                    .withValue("item_created", item.created)
                    .withValue("item_width", item.width)
                    .withValue("item_height", item.height)
                    .withValue("item_size", item.size)
                    .withValue("item_local_fingerprint", item.fingerprint.value)
                    .withValue("item_local_fingerprint_algorithm", item.fingerprint.algorithm)
                    .withValue("item_type", "image")
                    .withValues(computeYearMonthDayValues(item))
                    .withValue("item_user_id", data.user.userId)
                    .withValue("item_modified", item.modified)
                    .withValue("item_local_id", upload.getSourceItemId())
                    .withValue("item_local_folder", upload.getLocalFolderName())
                    .withValue("item_local_path", item.localPath);
            operations.add(items.withYieldAllowed(true).build());

            updateSources(operations, item);
            updateLabels(operations, item);

            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.v(tag, "Inserted the new item " + item + " in the database");
            }
        }
    }

    /**
     * Fills a builder with every synced column of the item. item_deleted is written as 1 or 0, and
     * item_type is always "image", whereas itemToContentValues uses item.type. The fingerprint and
     * uploadState must be non-null or this throws.
     */
    private void withItem(ContentProviderOperation.Builder builder, Item item, long userId) {
        builder.withValue("item_id", item.itemId)
                .withValue("item_owner_id", item.ownerId)
                .withValue("item_created", item.created)
                .withValue("item_modified", item.modified)
                .withValue("item_uploaded", item.uploaded)
                .withValue("item_width", item.width)
                .withValue("item_height", item.height)
                // will set it to an image for now
                .withValue("item_type", "image")
                .withValue("item_content_type", item.contentType)
                .withValue("item_caption", item.caption).withValue("item_size", item.size)
                .withValue("item_uploadedsize", item.uploadedSize)
                .withValue("item_deleted", item.deleted ? 1 : 0)
                .withValues(computeYearMonthDayValues(item))
                .withValue("item_local_fingerprint", item.fingerprint.value)
                .withValue("item_local_fingerprint_algorithm", item.fingerprint.algorithm)
                .withValue("item_user_id", userId)
                .withValue("item_state_upload", item.uploadState.getId())
                .withValue("revision", item.revision);
    }

    /**
     * Queued form of updateItemState that matches the row by gallery id through a selection
     * argument instead of writing at once.
     */
    private void updateItemState(ArrayList<ContentProviderOperation> operations, long galleryId,
            ItemSyncState syncState) {

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(BriveLinContract.Items.CONTENT_URI)
                .withSelection("item_local_id" + "=?", new String[] {String.valueOf(galleryId)})
                .withValue("item_state_upload", syncState.getId());
        operations.add(builder.build());
    }

    /**
     * Appends one insert per source, linking it to the item's item_id. No existing link rows are
     * removed, and an empty sources list adds nothing.
     */
    private void updateSources(ArrayList<ContentProviderOperation> operations, Item item) {
        for (SourceRef source : item.sources) {
            operations.add(ContentProviderOperation.newInsert(BriveLinContract.SourceItems.CONTENT_URI)
                    .withValue("source_item_id", item.itemId)
                    .withValue("source_id", source.sourceId).build());
        }
    }

    /**
     * Appends one label-item insert per label id, in the same way as updateSources.
     */
    private void updateLabels(ArrayList<ContentProviderOperation> operations, Item item) {
        for (long labelId : item.labels) {
            operations.add(ContentProviderOperation
                    .newInsert(BriveLinContract.LabelItems.CONTENT_URI)
                    .withValue("label_id", labelId)
                    .withValue("label_item_id", item.itemId).build());
        }
    }

    /**
     * Builds the values for the immediate updateItem. The state is inferred from uploadedSize: 0
     * gives PARTIALLY_SYNCED and any positive size gives FULLY_SYNCED. A missing fingerprint is
     * stored as an empty value with algorithm 0L instead of failing.
     */
    private static ContentValues itemToContentValues(Item item, long userId) {
        final ItemSyncState itemSyncState = item.uploadedSize > 0 ? ItemSyncState.FULLY_SYNCED
                : ItemSyncState.PARTIALLY_SYNCED;
        ContentValues values = new ContentValues();
        values.put("item_id", item.itemId);
        values.put("item_owner_id", item.ownerId);
        values.put("item_created", item.created);
        values.put("item_modified", item.modified);
        values.put("item_uploaded", item.uploaded);
        values.put("item_width", item.width);
        values.put("item_height", item.height);
        values.put("item_type", item.type);
        values.put("item_content_type", item.contentType);
        values.put("item_caption", item.caption);
        values.put("item_size", item.size);
        values.put("item_uploadedsize", item.uploadedSize);
        // Unlike withItem, item_deleted is put here as a Boolean rather than as 1 or 0.
        values.put("item_deleted", item.deleted);
        values.putAll(computeYearMonthDayValues(item));
        values.put("item_local_fingerprint",
                item.fingerprint != null ? item.fingerprint.value : "");
        values.put("item_local_fingerprint_algorithm",
                item.fingerprint != null ? item.fingerprint.algorithm : 0L);
        values.put("item_user_id", userId);
        values.put("item_state_upload", itemSyncState.getId());
        values.put("revision", item.revision);
        return values;
    }

    /**
     * Splits item.created, in milliseconds, into calendar fields using the device's default time
     * zone and locale. Calendar.MONTH is zero-based, so a creation time on 15 March gives month 2
     * and day 15.
     */
    public static ContentValues computeYearMonthDayValues(Item item) {
        Calendar gc = new GregorianCalendar();
        gc.setTimeInMillis(item.created);
        ContentValues result = new ContentValues();
        result.put("item_year", gc.get(Calendar.YEAR));
        result.put("item_month", gc.get(Calendar.MONTH));
        result.put("item_day", gc.get(Calendar.DAY_OF_MONTH));
        return result;
    }

    /**
     * Returns null, not an empty cursor, when no states are given, so callers must check for null
     * and close any cursor they get. With state ids 1 and 3 the selection becomes "item_deleted=0
     * AND item_state_upload IN (1,3)".
     */
    public static final Cursor dataBySyncState(ContentResolver contentResolver,
            List<ItemSyncState> itemSyncStates, int limit) {
        Cursor c = null;
        if (!itemSyncStates.isEmpty()) {
            StringBuilder selection = new StringBuilder();
            selection.append("item_deleted").append("=0 AND ");
            selection.append("item_state_upload").append(" IN (");
            for (final ItemSyncState itemSyncState : itemSyncStates) {
                selection.append(itemSyncState.getId()).append(',');
            }
            // remove last comma
            selection.delete(selection.length() - 1, selection.length());
            selection.append(')');

            // The limit is appended to the sort order string, giving for example "item_created
            // DESC LIMIT 50", because query has no separate limit argument.
            c = contentResolver.query(BriveLinContract.Items.CONTENT_URI, ITEM_PROJECTION,
                    selection.toString(), null,
                    "item_created" + " DESC LIMIT " + limit);
        } else {
            Log.w(TAG, "No item states provided");
        }
        return c;
    }
}
