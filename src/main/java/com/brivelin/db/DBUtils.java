/*
 * Static helpers shared by the queriers in this package. They turn a cursor row laid out by
 * ProjectionBoardItems into an Item, gather ids from a cursor, pick section and content URIs by
 * board type, judge whether a batch changed anything, and seed per-user statistics rows. Seeding
 * counts non-deleted items by upload state on the calling thread. It then inserts one row per
 * ItemSyncState in a single batch and notifies the items update URI once the batch is applied.
 */
package com.brivelin.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.SparseIntArray;

import com.brivelin.base.BriveLinApplication;
import com.brivelin.db.model.BoardType;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.utils.Lists;

import java.util.ArrayList;
import java.util.Set;

public class DBUtils {

    /*
     * Loads item data from the current cursor position
     */
    public static Item parseItemFromCursor(Cursor cursor) {
        @SuppressWarnings("UnnecessaryLocalVariable") final Item item = new Item();

        // Column indexes come from ProjectionBoardItems, so the cursor must have been queried with
        // ProjectionBoardItems.PROJECTION, or fields will be read from the wrong columns. The
        // cursor must already sit on a row, and this method does not move it.
        item.revision = cursor.getLong(ProjectionBoardItems.REVISION);
        item.itemId = cursor.getLong(ProjectionBoardItems.ITEM_ID);
        item.localDbID = cursor.getLong(ProjectionBoardItems.ID);
        item.galleryID = cursor.getLong(ProjectionBoardItems.LOCAL);
        item.height = cursor.getInt(ProjectionBoardItems.HEIGHT);
        item.caption = cursor.getString(ProjectionBoardItems.CAPTION);
        item.width = cursor.getInt(ProjectionBoardItems.WIDTH);
        item.created = cursor.getLong(ProjectionBoardItems.CREATED);
        item.uploaded = cursor.getLong(ProjectionBoardItems.ITEM_UPLOADED);
        item.localPath = cursor.getString(ProjectionBoardItems.LOCAL_PATH);
        item.uploadState = ItemSyncState.fromId(cursor.getInt(ProjectionBoardItems.STATE_UPLOAD));

        return item;
    }

    /**
     * Adds the long in column 1 of every row to idSet; with ProjectionBoardItems that column is
     * items._id. On an empty cursor moveToFirst fails and the set is left unchanged, and repeated
     * ids collapse because idSet is a Set.
     */
    public static final void putItemLocalIdFromCursor(Set<Long> idSet, Cursor data) {
        final int initialCursorPosition = data.getPosition();
        if (data.moveToFirst()) {
            do {
                idSet.add(data.getLong(1));
            } while (data.moveToNext());
        }
        // The cursor goes back to where it was before, even if that was -1 (before the first row),
        // so a caller that is iterating the same cursor is not disturbed.
        data.moveToPosition(initialCursorPosition);
    }

    /**
     * Get Uri for adapter based on the current board type.
     *
     * @return Uri for month URI
     */
    static Uri getSectionUri(String albumId, BoardType currentBoardType) {
        final Uri adapterUri;

        // albumId is used only for ALBUMS and SOURCES; any other board type falls through to the
        // items-by-day URI. A null board type makes the enum switch throw NullPointerException.
        switch (currentBoardType) {
            case ALBUMS:
                adapterUri = BriveLinContract.LabelItems.buildLabelMonthUri(albumId);
                break;
            case SOURCES:
                adapterUri = BriveLinContract.SourceItems.buildSourceMonthUri(albumId);
                break;
            default:
                adapterUri = BriveLinContract.Items.CONTENT_URI_BY_DAY;
                break;
        }

        return adapterUri;
    }

    /**
     * Get path to the content URI based on the current board Type.
     *
     * @return Uri for the content provider
     */
    static Uri getContentUri(String albumId, BoardType currentBoardType) {
        Uri contentUri;

        // Same branching as getSectionUri but returns the content URIs. The two switches must stay
        // in step, so that a board's section query and its content query target the same label or
        // source.
        switch (currentBoardType) {
            case ALBUMS:
                contentUri = BriveLinContract.LabelItems.buildLabelUri(albumId);
                break;
            case SOURCES:
                contentUri = BriveLinContract.SourceItems.buildSourceUri(albumId);
                break;
            default:
                contentUri = BriveLinContract.Items.CONTENT_URI;
                break;
        }

        return contentUri;
    }

    /**
     * Checks if batch operations applied to the database changed the content.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public static boolean anyChangesAfterBatchOperation(ContentProviderResult[] result) {
        for (final ContentProviderResult r : result) {
            // Precedence groups this as (count != null && count > 0) || uri != null: a positive
            // affected-row count or a returned uri counts as a change. The first such result
            // returns true, and an empty array yields false.
            if (r.count != null && r.count > 0 || r.uri != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts one statistics row per ItemSyncState for userId, with items_count set to how many
     * non-deleted items have that upload state. Both the query and the batch run on the calling
     * thread.
     */
    public static void createStatisticTableRowsForUserIfNotExists(long userId) {
        final ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
        final ContentResolver contentResolver = BriveLinApplication.getInstance().getContentResolver();

        // One row per item: the items route does not group, so the states are counted here.
        Cursor c = contentResolver.query(BriveLinContract.Items.CONTENT_URI,
                new String[]{"item_state_upload"},
                "item_deleted=0", null, "item_created DESC");
        SparseIntArray result = new SparseIntArray();

        if (c != null) {
            try {
                // Only item_state_upload is projected, so it is column 0.
                int idColId = 0;
                // A freshly returned cursor is before its first row, so moveToNext visits every
                // row; a cursor positioned anywhere else would be skipped entirely and every count
                // would stay 0.
                if (c.isBeforeFirst()) {
                    while (c.moveToNext()) {
                        int state = c.getInt(idColId);
                        // SparseIntArray.get returns 0 for a missing key. Example: states 2, 2, 5
                        // give {2:2, 5:1}.
                        result.put(state, result.get(state) + 1);
                    }
                }
            } finally {
                c.close();
            }
        }

        // A row is queued for every state, including states with no items, which get an
        // items_count of 0.
        for (final ItemSyncState syncState : ItemSyncState.values()) {
            operations.add(ContentProviderOperation.newInsert(BriveLinContract.Statistics.CONTENT_URI)
                    .withValue("item_state_upload", syncState.getId())
                    .withValue("user_id", userId)
                    .withValue("items_count", result.get(syncState.getId()))
                    .build());
        }
        try {
            // All the inserts go through one applyBatch call on the contract authority. A failure
            // either in reaching the provider or in applying an operation is rethrown as an
            // unchecked RuntimeException.
            contentResolver.applyBatch(BriveLinContract.CONTENT_AUTHORITY, operations);
            // The statistics observers (on the items update URI) refresh once the whole batch has
            // been applied.
            contentResolver.notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null, false);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }
}
