/*
 * Inserts one label from the backend reply into the labels table for the current user. It notifies
 * the labels update URI when the insert returns a URI. Without a token the reply is logged and
 * dropped without calling onFailure, and errors from parsing or inserting are not caught here.
 */
package com.brivelin.responsehandler;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Label;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.provider.BriveLinContract;

public class LabelResponseHandler extends BackendResponseHandler {

    private static final String TAG = LabelResponseHandler.class.getSimpleName();

    @Override
    public void onSuccess(JsonElement response) {
        if (BriveLinCentral.isEmptyToken()) {
            Log.e(TAG, "Not logged in. Will abort this request");
            return;
        }

        Label label = Label.fromJson(response);
        ContentResolver contentResolver = BriveLinApplication.getInstance().getContentResolver();
        // The label's ContentValues carry the user id as a String.
        Uri resultUri = contentResolver.insert(BriveLinContract.Labels.CONTENT_URI,
                label.toContentValues(String.valueOf(BriveLinCentral.getData().user.userId)));

        // A null URI is treated as no change, so observers are not notified.
        if (resultUri != null) {
            Log.d(TAG, "Updated the label " + label + " successfully");
            contentResolver.notifyChange(BriveLinContract.Labels.CONTENT_URI_UPDATE, null, false);
        } else {
            Log.d(TAG, "No changes for the label " + label);
        }
    }
}
