/*
 * Sandbox billing callbacks that pass results to a SubscribeHelper and always report success, so
 * the subscription flow can run without a real store. A listener wraps one helper. An inventory
 * query ends with onQueryInventoryFinished, and a purchase runs onPurchaseStarted then
 * onPurchaseFinished. Each finishing call drops the helper.
 */
package com.brivelin.billing.sandbox;

import android.util.Log;

import com.brivelin.billing.BillingSystemListener;
import com.brivelin.billing.SubscribeHelper;
import com.brivelin.model.SubscriptionPlan;

import java.util.List;

public class SandboxBillingListener extends BillingSystemListener {

    private static final String TAG = SandboxBillingListener.class.getSimpleName();
    /**
     * Cleared by the finishing callbacks, so each listener serves a single inventory query or a
     * single purchase flow.
     */
    private SubscribeHelper subscribeHelper;

    public SandboxBillingListener(List<SubscriptionPlan> subscriptionPlans, final SubscribeHelper subscribeHelper) {
        super(subscriptionPlans);
        this.subscribeHelper = subscribeHelper;
    }

    @Override
    public String getProviderName() {
        return "sandbox";
    }

    public void onQueryInventoryFinished() {
        Log.d(TAG, "Finished querying inventory");
        // Reports success with the "sandbox" provider name and the prices that the inherited
        // getPrices derives from the plans given to the constructor.
        subscribeHelper.onQueryInventoryFinished(true, getPrices(), getProviderName());
        subscribeHelper = null;
    }

    public void onPurchaseStarted(String sku, String subscriptionPlanId, String payload) {
        logPurchaseFlow("Purchase started", sku, subscriptionPlanId, payload);
        // The helper is kept here because onPurchaseFinished still needs it to report completion.
        subscribeHelper.onSubscribingStarted();
    }

    public void onPurchaseFinished(String sku, String subscriptionPlanId, String payload) {
        logPurchaseFlow("Purchase finished", sku, subscriptionPlanId, payload);
        subscribeHelper.onSubscribingFinished(true, null);
        subscribeHelper = null;
    }

    private void logPurchaseFlow(String tag, String sku, String subscriptionPlanId, String payload) {
        Log.d(TAG, tag + ": {" + "sku: " + sku + ", subscriptionPlanId: " + subscriptionPlanId + ", extraData: " + payload + "}");
    }
}
