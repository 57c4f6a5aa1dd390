/*
 * Sandbox billing delegate that claims subscription support and fakes store operations by driving
 * a SandboxBillingListener. Each method that takes a helper wraps it in a new listener over the
 * delegate's plans and hands it to the overload that takes a listener. That overload posts the
 * completion through Utils.postAsync instead of calling it inline. The listener overloads are
 * public, so a caller can supply its own listener.
 */
package com.brivelin.billing.sandbox;

import android.app.Activity;

import com.brivelin.billing.BillingSystemDelegate;
import com.brivelin.billing.SubscribeHelper;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.utils.Utils;

import java.util.List;

public class SandboxBillingProvider extends BillingSystemDelegate {

    public SandboxBillingProvider(List<SubscriptionPlan> subscriptionPlans) {
        super(subscriptionPlans);
    }

    @Override
    public String getProviderName() {
        return "sandbox";
    }

    @Override
    public boolean isSubscriptionsSupported() {
        return true;
    }

    @Override
    public void queryInventoryAsync(final SubscribeHelper subscribeHelper) {
        // A fresh listener per call is needed because a listener drops its helper once its
        // callback finishes.
        final SandboxBillingListener listener = new SandboxBillingListener(getSubscriptionPlans(), subscribeHelper);
        queryInventoryAsync(listener);
    }

    public void queryInventoryAsync(final SandboxBillingListener listener) {
        Utils.postAsync(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished();
            }
        });
    }

    @Override
    public boolean launchPurchaseFlow(final Activity callingActivity, final String sku, final String subscriptionPlanId,
                                      final SubscribeHelper subscribeHelper, final String payload) {
        final SandboxBillingListener listener = new SandboxBillingListener(getSubscriptionPlans(), subscribeHelper);
        return launchPurchaseFlow(callingActivity, sku, subscriptionPlanId, listener, payload);
    }

    public boolean launchPurchaseFlow(Activity callingActivity, final String sku, final String subscriptionPlanId,
                                       final SandboxBillingListener listener, final String payload) {
        // The start is reported synchronously, before launchPurchaseFlow returns; only the finish
        // is posted, so the helper always sees started before finished.
        listener.onPurchaseStarted(sku, subscriptionPlanId, payload);
        // The sandbox completes every purchase immediately on a later run
        Utils.postAsync(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(sku, subscriptionPlanId, payload);
            }
        });
        // Always reports that the flow was launched, because nothing on this path can fail.
        return true;
    }


}
