/*
 * Parses the backend's reply to removing the Instagram service as an updated User and stores it in
 * BriveLinCentral. An IllegalArgumentException from storing is reported to Mixpanel as an error
 * event instead of propagating. Failures get the base handling and are then logged.
 */
package com.brivelin.responsehandler;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.User;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.utils.mixpanel.MixpanelProvider;

public class DeleteInstagramResponseHandler extends BackendResponseHandler {

    private static final String TAG = DeleteInstagramResponseHandler.class.getSimpleName();

    @Override
    public void onSuccess(JsonElement response) {
        Gson gson = new Gson();

        // The whole reply is read as a User; the user data replaces the stored one.
        User deleteInstagramResponse = gson.fromJson(response, User.class);
        try {
            BriveLinCentral data = BriveLinCentral.getInstance();
            data.setUser(deleteInstagramResponse);
            // The confirmation is logged only when the backend config enables verbose logging.
            if (BriveLinConfig.BACKEND.isVerboseLogging())
                Log.d(TAG, "Instagram service has been successfully deleted.");
        } catch (IllegalArgumentException e) {
            // The report carries the User's toString and the calling frame from a fresh
            // Throwable's stack.
            MixpanelProvider.getAndroid().trackNastyError("items_info_is_null",
                    "User is " + deleteInstagramResponse.toString() + "; attempted from " +
                            new Throwable().getStackTrace()[0]);
        }
    }

    @Override
    public void onFailure(Throwable failure) {
        super.onFailure(failure);
        Log.e(TAG, "Can't delete instagram service", failure);
    }
}
