/*
 * Stores a list of sources from the backend in one content-provider batch for the current user.
 * Observers of the sources update URI are notified only when DBUtils reports that the batch
 * changed something. Unlike the label list handler, a missing token is only logged and never
 * reaches onFailure. Database and parsing errors are logged and swallowed.
 */
package com.brivelin.responsehandler;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.database.sqlite.SQLiteConstraintException;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.JsonElement;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBUtils;
import com.brivelin.model.Source;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.utils.Lists;

import java.util.ArrayList;
import java.util.List;

public class SourceListResponseHandler extends BackendResponseHandler {

    private static final String TAG = SourceListResponseHandler.class.getSimpleName();

    @Override
    public void onSuccess(JsonElement response) {
        // Returns without calling onFailure, so a caller chaining on onFailure is not told about
        // the dropped reply.
        if (BriveLinCentral.isEmptyToken()) {
            Log.e(TAG, "Not logged in. Will abort this request");
            return;
        }

        try {
            List<Source> sources = Source.fromJsonAsList(response);
            ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
            for (Source source : sources) {
                // The user id is passed as the long value, as updateSourcesInDb in
                // CollectUserDataResponseHandler also does.
                batch.add(source.insertOperation(BriveLinCentral.getData().user.userId));
            }

            ContentResolver contentResolver = BriveLinApplication.getInstance().getContentResolver();
            // One result per operation comes back, which the check below inspects.
            ContentProviderResult[] batchResult = contentResolver.applyBatch(BriveLinContract.CONTENT_AUTHORITY, batch);
            if (DBUtils.anyChangesAfterBatchOperation(batchResult)) {
                Log.d(TAG, "Updated the sources " + sources + " successfully");
                // Only the sources URI is notified, while CollectUserDataResponseHandler also
                // notifies the items URI after its source batch.
                contentResolver.notifyChange(BriveLinContract.Sources.CONTENT_URI_UPDATE, null, false);
            } else {
                Log.d(TAG, "No changes for the sources " + sources);
            }

        } catch (SQLiteConstraintException e) {
            // This catch must precede the general Exception catch, since Java rejects a subtype
            // caught after its supertype.
            Log.e(TAG, "Violated a database constraint: " + e.getMessage(), e);

        } catch (RemoteException e) {
            Log.e(TAG, "Could not connect to the database" + e.getMessage(), e);

        } catch (Exception e) {
            // Catches everything else, including runtime errors from parsing the reply.
            Log.e(TAG, "The insertion or the update failed in an unexpected way", e);
        }
    }
}
