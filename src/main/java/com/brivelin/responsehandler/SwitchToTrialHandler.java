/*
 * Handles the backend reply to switching the account to the trial plan. A successful reply
 * replaces the user in BriveLinCentral and asks the REST client to refresh the user. It then, on
 * the main thread, records the trial plan in Mixpanel and runs the optional success callback. A
 * failure, including an IllegalArgumentException while applying the user, is logged and reported,
 * and the optional failure callback runs on the main thread.
 */
package com.brivelin.responsehandler;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.User;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.utils.mixpanel.MixpanelProvider;

/**
 * A response handler for switching the account to the trial plan
 */
public class SwitchToTrialHandler extends BackendResponseHandler {
    private static final String TAG = SwitchToTrialHandler.class.getSimpleName();
    /**
     * Either callback may be null; each is checked before it runs.
     */
    private final Runnable onSuccessRunnable;
    private final Runnable onFailRunnable;

    public SwitchToTrialHandler(Runnable onSuccessRunnable, Runnable onFailRunnable){
        this.onSuccessRunnable = onSuccessRunnable;
        this.onFailRunnable = onFailRunnable;
    }

    @Override
    public void onSuccess(JsonElement content) {
        User user = new Gson().fromJson(content, User.class);
        try {
            BriveLinCentral.getInstance().setUser(user);
            Log.i(TAG, "The account switched to trial");
            BriveLinRestClient.updateUser();
            
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The plan is recorded as the literal "trial", not as an id read from the
                    // returned user.
                    MixpanelProvider.getAndroid().trackEvent("upgrade_subscribe_success", "Plan", "trial");
                    MixpanelProvider.getAndroid().addSuperProperty("Current Plan", "trial");
                    
                    if(onSuccessRunnable != null){
                        onSuccessRunnable.run();    
                    }
                }
            });
            
        }catch(IllegalArgumentException iae){
            String error = "User is "+user.toString() + "; attempted from "+new Throwable().getStackTrace()[0];
            MixpanelProvider.getAndroid().trackNastyError("items_info_is_null", error);
            // The user's string form is passed as content, so the failure log and report below
            // carry it in place of a backend body.
            onFailure(iae, user.toString());
        }
    }

    @Override
    public void onFailure(Throwable error, String content) {
        Log.e(TAG, "Failed to update the account name: " + content, error);
        MixpanelProvider.getAndroid().trackNastyError("failed_to_switch_to_trial", content);
        
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(onFailRunnable != null){
                    onFailRunnable.run();    
                }
            }
        });

    }
}
