/*
 * Holds a batch of content-provider operations, since the storage is itself the operation list,
 * together with a target uri and an optional result listener. The Builder appends update, insert
 * or delete operations on its uri in call order, each with a selection and values built from
 * alternating key and value strings. build() copies those operations into a new storage.
 * AsyncDBBatchApplier passes the storage straight to applyBatch and reads the listener back from
 * it.
 */
package com.brivelin.db;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.brivelin.db.model.BatchResultList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Storage for the query parameters
 * </p>
 */
class BatchParameterStorage extends ArrayList<ContentProviderOperation> {
  private static final String TAG = BatchParameterStorage.class.getSimpleName();

  Uri getUri() {
    return uri;
  }

  ParameterStorage.ResultDeliverer getListener() {
    return listener;
  }

  private Uri uri;
  private ParameterStorage.ResultDeliverer listener;

  private BatchParameterStorage(final Uri uri, final List<ContentProviderOperation> batchOperations,
      final ParameterStorage.ResultDeliverer listener) {
    // The ArrayList copy constructor copies the builder's operations, so operations added to the
    // builder afterwards do not reach this storage.
    super(batchOperations);
    this.uri = uri;
    this.listener = listener;
  }

  @Override
  public void clear() {
    uri = null;
    listener = null;
    super.clear();
  }

  enum BatchOperationType {
    UPDATE, INSERT, DELETE
  }

  static class Builder {
    private final Uri uri;
    /**
     * Operations stay in the order they were added, and applyBatch receives them in that order.
     */
    private final List<ContentProviderOperation> batchOperations;
    private ParameterStorage.ResultDeliverer listener;

    Builder(final Uri uri) {
      this.uri = uri;
      batchOperations = new LinkedList<ContentProviderOperation>();
    }

    Builder addUpdateOperation(final String selection, final String[] selectionArgs,
        final String... contentEntries) {
      return addBatchOperation(BatchOperationType.UPDATE, selection, selectionArgs, contentEntries);
    }

    Builder addInsertOperation(final String selection, final String[] selectionArgs,
        final String... contentEntries) {
      return addBatchOperation(BatchOperationType.INSERT, selection, selectionArgs, contentEntries);
    }

    Builder addDeleteOperation(final String selection, final String[] selectionArgs,
        final String... contentEntries) {
      return addBatchOperation(BatchOperationType.DELETE, selection, selectionArgs, contentEntries);
    }

    Builder addBatchOperation(final BatchOperationType operationType, final String selection,
        final String[] selectionArgs, final String... contentEntry) {
      // Turns the loose strings into ContentValues before delegating to the overload that builds
      // the operation.
      return addBatchOperation(operationType, selection, selectionArgs, wrapContentValues(contentEntry));
    }

    Builder addBatchOperation(final BatchOperationType operationType, final String selection,
        final String[] selectionArgs, ContentValues contentValues) {
      ContentProviderOperation.Builder pob;
      switch (operationType) {
        case UPDATE:
          pob = ContentProviderOperation.newUpdate(uri);
          break;
        case INSERT:
          pob = ContentProviderOperation.newInsert(uri);
          break;
        case DELETE:
          pob = ContentProviderOperation.newDelete(uri);
          break;
        // Reached only for a type not covered above; nothing is added and the builder is returned
        // unchanged.
        default:
          Log.w(TAG, "Usupported batch operation: " + operationType.toString());
          pob = null;
      }
      if (pob != null) {
        // Every operation type gets the selection and its arguments; values are attached only to
        // update and insert.
        pob.withSelection(selection, selectionArgs);
        // delete operations can't carry values
        if (operationType != BatchOperationType.DELETE) {
          pob.withValues(contentValues);
        }
        batchOperations.add(pob.build());
      }
      return this;
    }

    /**
     * Reads entries as key, value pairs: for example, "name", "A", "size", "3" yields name=A and
     * size=3. With an odd count, the last key has no value and is dropped. All values are stored
     * as strings.
     */
    private ContentValues wrapContentValues(final String[] contentEntry) {
      ContentValues contentValues = new ContentValues();
      {
        int counter = 0;
        String key = "";
        for (String entry : contentEntry) {
          if (counter % 2 == 0) {
            key = entry;
          } else {
            contentValues.put(key, entry);
            key = "";
          }
          counter++;
        }
      }
      return contentValues;
    }

    /**
     * The listener is typed for BatchResultList, which matches the result AsyncDBBatchApplier
     * delivers.
     */
    Builder setListener(final ParameterStorage.ResultDeliverer<BatchResultList> listener) {
      this.listener = listener;
      return this;
    }

    BatchParameterStorage build() {
      return new BatchParameterStorage(uri, batchOperations, listener);
    }
  }
}
