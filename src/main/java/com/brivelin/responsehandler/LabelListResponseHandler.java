/*
 * Stores a list of labels from the backend in one content-provider batch tagged with the current
 * user's id. Observers of the labels update URI are notified only when DBUtils reports that the
 * batch changed something. A missing token is reported through onFailure, so overriding subclasses
 * such as the one in CollectUserDataResponseHandler hear of it. Database and parsing errors are
 * only logged, so they never reach onFailure.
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
import com.brivelin.model.Label;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.utils.Lists;

import java.util.ArrayList;
import java.util.List;

public class LabelListResponseHandler extends BackendResponseHandler {

    private static final String TAG = LabelListResponseHandler.class.getSimpleName();

    @Override
    public void onSuccess(JsonElement response) {
        // The failure is an exception passed to onFailure, not thrown, and onSuccess returns
        // before touching the database.
        if (BriveLinCentral.isEmptyToken()) {
            onFailure(new NullPointerException("Null user data"));
            return;
        }

        try {
            List<Label> labels = Label.fromJsonAsList(response);
            ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
            for (Label label : labels) {
                // The user id is passed as a String here, while the source handlers pass the long.
                batch.add(label.insertOperation(String.valueOf(BriveLinCentral.getData().user.userId)));
            }

            ContentResolver contentResolver = BriveLinApplication.getInstance().getContentResolver();
            // applyBatch runs the operations in order and returns one result per operation, which
            // the check below inspects.
            ContentProviderResult[] batchResult = contentResolver.applyBatch(BriveLinContract.CONTENT_AUTHORITY, batch);
            // Skipping the notification when nothing changed spares observers a needless reload.
            if (DBUtils.anyChangesAfterBatchOperation(batchResult)) {
                Log.d(TAG, "Updated the labels " + labels + " successfully");
                contentResolver.notifyChange(BriveLinContract.Labels.CONTENT_URI_UPDATE, null, false);
            } else {
                Log.d(TAG, "No changes for the labels " + labels);
            }

        } catch (SQLiteConstraintException e) {
            // This catch must stay ahead of the general Exception catch, since Java rejects a
            // subtype caught after its supertype.
            Log.e(TAG, "Violated a database constraint: " + e.getMessage(), e);

        } catch (RemoteException e) {
            Log.e(TAG, "Could not connect to the database" + e.getMessage(), e);

        } catch (Exception e) {
            // Catches everything else, including runtime errors from parsing the reply.
            Log.e(TAG, "The insertion or the update failed in an unexpected way", e);
        }
    }
}
