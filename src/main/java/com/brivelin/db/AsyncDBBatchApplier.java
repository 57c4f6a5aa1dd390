/*
 * Runs a prepared list of content-provider operations as one batch on a background thread and
 * hands the results to the batch's listener on the main thread. The constructor rejects a null
 * batch. doInBackground applies the batch against the app's content authority. onPostExecute
 * delivers the results and then drops the batch, so one instance serves a single execution.
 */
package com.brivelin.db;

import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.util.Log;

import com.brivelin.base.BriveLinApplication;
import com.brivelin.db.model.BatchResultList;
import com.brivelin.provider.BriveLinContract;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Asynchronous type safe query to apply batch operations to the DB
 * </p>
 *
 */
public class AsyncDBBatchApplier extends AsyncTask<Void, Void, BatchResultList> {

  private static final String TAG = AsyncDBBatchApplier.class.getSimpleName();

  private BatchParameterStorage batch;

  public AsyncDBBatchApplier(final BatchParameterStorage batch) {
    if (batch == null) {
      throw new InvalidParameterException("Batch should be specified to run this query");
    }
    this.batch = batch;
  }

  @Override
  protected BatchResultList doInBackground(final Void... params) {
    BatchResultList resultList = new BatchResultList();
    try {
      // The batch is itself a list of operations, so it is passed to applyBatch as is; the
      // returned array is wrapped so it can be added to the result list.
      ContentResolver cr = BriveLinApplication.getInstance()
                                               .getContentResolver();
      List<ContentProviderResult> collection =
          Arrays.asList(cr.applyBatch(BriveLinContract.CONTENT_AUTHORITY, batch));
      resultList.addAll(collection);
    } catch (Exception e) {
      Log.e(TAG, "Can't apply " + batch.size() + " batch items", e);
    }
    return resultList;
  }


  @Override
  protected void onPostExecute(final BatchResultList result) {
    ParameterStorage.ResultDeliverer listener = batch.getListener();
    if (listener != null) {
      listener.onResult(result);
    }
    // Dropping the batch after delivery releases its operations and listener.
    batch = null;
  }
}
