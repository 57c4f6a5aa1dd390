/*
 * Handles the backend's reply to a subscription plan change. The plan held by BriveLinCentral is
 * captured when the handler is built, so it reflects the state before the change. On success, the
 * returned user replaces the central state and the new plan is read back; both plans are reported
 * to Mixpanel. Either outcome ends by posting one callback to the SubscribeHelper on the main
 * thread and then dropping the reference to it.
 */
package com.brivelin.responsehandler;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.billing.SubscribeHelper;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.model.User;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.utils.mixpanel.MixpanelProvider;

public class SubscriptionChangedHandler extends BackendResponseHandler {
    private final String TAG = SubscriptionChangedHandler.class.getSimpleName();
    private SubscribeHelper subscribeHelper;
    /**
     * Plan in effect at construction time; when it is null, no unsubscribe event is sent for it.
     */
    private final SubscriptionPlan planBefore;

    public SubscriptionChangedHandler(SubscribeHelper subscribeHelper) {
        this.subscribeHelper = subscribeHelper;
        planBefore = BriveLinCentral.getInstance().getCurrentSubscriptionPlan();
    }

    @Override
    public void onSuccess(JsonElement content) {
        Log.i(TAG, "The plan has been changed successfully in the backend. Updating state");
        // An IllegalArgumentException thrown while updating the central user or tracking events is
        // sent to onFailure below instead of reporting success.
        User user = new Gson().fromJson(content, User.class);
        
        try{
            BriveLinCentral.getInstance().setUser(user);
            if(planBefore != null){
                MixpanelProvider.getAndroid().trackEvent("upgrade_unsubscribe_success", "Plan", planBefore.getId());
            }
            
            // Read after setUser, so it reflects the plan in the user the backend returned.
            SubscriptionPlan planAfter = BriveLinCentral.getInstance().getCurrentSubscriptionPlan();
            if (planAfter != null){
                MixpanelProvider.getAndroid().trackEvent("upgrade_subscribe_success", "Plan", planAfter.getId());
                MixpanelProvider.getAndroid().addSuperProperty("Current Plan", planAfter.getId());
            }
            
        }catch(IllegalArgumentException iae){
            // Element 0 of a fresh Throwable's stack trace is this onSuccess frame, so the report
            // records where the failure was seen.
            String error = "User is "+user.toString() + "; attempted from "+new Throwable().getStackTrace()[0];
            MixpanelProvider.getAndroid().trackNastyError("items_info_is_null", error);
            onFailure(iae);
            // onFailure already notifies the helper and releases it
            return;
        }

        try {
            // Notify the helper on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread; the field is cleared afterwards so this handler
                    // neither holds nor notifies the helper again.
                    subscribeHelper.onSubscribingFinished(true, null);
                    subscribeHelper = null;
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "Failed to notify helper. Some wired exception occurred", ex);
            subscribeHelper = null;
        }
    }

    @Override
    public void onFailure(Throwable error) {
        Log.e(TAG, "Failed to change the subscription", error);

        // Each id stays empty when its plan is missing, so the message below can still be built.
        String planBeforeId = "";
        String planAfterId = "";

        if (planBefore != null){
            planBeforeId = planBefore.getId();
            MixpanelProvider.getAndroid().trackEvent("upgrade_unsubscribe_fail",
                    "Plan", planBeforeId,
                    "Error Message", error.getMessage());
        }

        // Read at failure time rather than captured, so it is whatever plan BriveLinCentral holds
        // when the error arrives.
        SubscriptionPlan planAfter = BriveLinCentral.getInstance().getCurrentSubscriptionPlan();
        if (planAfter != null){
            planAfterId = planAfter.getId();
            MixpanelProvider.getAndroid().trackEvent("upgrade_subscribe_fail",
                    "Plan", planAfterId,
                    "Error Message", error.getMessage());
        }

        // Only this error type gets an extra error report that names both plan ids.
        if (error instanceof AlreadyHasPremiumAccountTypeException) {
            String msg = "User tried to switch from \""+planBeforeId+"\" plan "+
                                        "to \""+planAfterId+"\" plan.";
            
            Log.e(TAG, "Failed to change a premium plan. " +
                    "Seems the user already has an another one. " + msg, error);
            
            MixpanelProvider.getAndroid().trackNastyError(
                "cant_purchase_second_subscription", msg+" Error: "+error);
        }
        

        try {
            // Notify the helper on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Reports failure with the original error; as on success, the reference is
                    // dropped after this single call.
                    subscribeHelper.onSubscribingFinished(false, error);
                    subscribeHelper = null;
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "Failed to notify helper. Something wired occurred", ex);
            subscribeHelper = null;
        }
    }
}
