/*
 * Billing delegate for the Globe Egg gateway: inventory queries make no remote call and just post
 * a GlobeEggBillingListener's onQueryInventoryFinished, while a purchase tells the listener it has
 * started, then sends a subscription request through BriveLinRestClient.eggSubscribtion with a
 * response handler. On success the handler lets SubscriptionChangedHandler process the response
 * and then posts onPurchaseFinished to the listener; on failure only the base handler runs, plus
 * extra logging and analytics when the user's phone number is unverified.
 */
package com.brivelin.billing.globe;

import android.app.Activity;
import android.util.Log;

import com.brivelin.billing.BillingSystemDelegate;
import com.brivelin.billing.SubscribeHelper;
import com.brivelin.billing.sandbox.SandboxBillingListener;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.responsehandler.SubscriptionChangedHandler;
import com.brivelin.utils.Utils;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.List;

/**
 * Provides billing facilities for Globe Egg payment gateway
 */
public class GlobeEggBillingProvider extends BillingSystemDelegate {

    /**
     * Debug tag to identify logs
     */
    private static final String TAG = GlobeEggBillingProvider.class.getSimpleName();

    public GlobeEggBillingProvider(List<SubscriptionPlan> subscriptionPlans) {
        super(subscriptionPlans);
    }

    @Override
    public String getProviderName() {
        return "egg";
    }

    @Override
    public boolean isSubscriptionsSupported() {
        // Reports subscription support for this gateway unconditionally.
        return true;
    }

    @Override
    public void queryInventoryAsync(final SubscribeHelper subscribeHelper) {
        final GlobeEggBillingListener listener
                = new GlobeEggBillingListener(getSubscriptionPlans(), subscribeHelper);
        // Delegates to the overload, so callers that hold their own listener share the same
        // posting path.
        queryInventoryAsync(listener);
    }

    public void queryInventoryAsync(final GlobeEggBillingListener listener) {
        Utils.postAsync(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished();
            }
        });
    }

    @Override
    public boolean launchPurchaseFlow(Activity callingActivity,
                                                          String sku,
                                                          String subscriptionPlanId,
                                                          SubscribeHelper subscribeHelper,
                                                          String extraData) {
        final GlobeEggBillingListener listener
                = new GlobeEggBillingListener(getSubscriptionPlans(), subscribeHelper);
        // A fresh listener is built for each purchase from this provider's plans; the helper is
        // also passed separately because the response handler needs it.
        return launchPurchaseFlow(callingActivity, sku, subscriptionPlanId, listener, extraData, subscribeHelper);
    }

    public boolean launchPurchaseFlow(Activity callingActivity,
                                                          String sku,
                                                          String subscriptionPlanId,
                                                          final SandboxBillingListener listener,
                                                          String extraData,
                                                          SubscribeHelper subscribeHelper) {

        // This fires before the network request, so the start is reported even if the request
        // later fails.
        listener.onPurchaseStarted(sku, subscriptionPlanId, extraData);
        final SubscriptionChangedHandler subscriptionChangedHandler =
                new SubscriptionChangedHandler(subscribeHelper) {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        // Base handling runs first; only then is onPurchaseFinished posted with
                        // the original sku, plan ID and extra data.
                        super.onSuccess(statusCode, content);

                        Utils.postAsync(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPurchaseFinished(sku, subscriptionPlanId, extraData);
                            }
                        });

                    }

                    @Override
                    public void onFailure(Throwable error) {
                        super.onFailure(error);

                        // Only this exception type is logged and tracked here; other errors get
                        // just the base handler's treatment, and onPurchaseFinished is never
                        // posted on failure.
                        if (error instanceof BackendResponseHandler.UserHasNoVerifiedNumberException) {
                            final String errorMessage = "Your phone number is not validated";
                            Log.e(TAG, "Failed to purchase a premium plan: "
                                    + errorMessage, error);

                            MixpanelProvider.getAndroid().trackNastyError(
                                    "phone_number_is_not_validated",
                                    errorMessage + " Error: " + error);
                        }
                    }
                };

        BriveLinRestClient.eggSubscribtion(subscriptionPlanId, sku, "egg", subscriptionChangedHandler);
        // Returns true as soon as the request is handed to the client, before any response
        // arrives.
        return true;
    }
}
