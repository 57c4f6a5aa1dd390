/*
 * Fake provider that answers inventory queries without any store: it wraps the caller's
 * SubscribeHelper in a FakeBillingListener built from this provider's plans and hands that
 * listener's onQueryInventoryFinished to Utils.postAsync instead of calling it inline.
 */
package com.brivelin.billing.fake;

import com.brivelin.billing.SubscribeHelper;
import com.brivelin.billing.sandbox.SandboxBillingProvider;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.utils.Utils;

import java.util.List;

/**
 * Fake billing provider.
 */
public class FakeBillingSystem extends SandboxBillingProvider {

    public FakeBillingSystem(List< SubscriptionPlan > subscriptionPlans) {
        super(subscriptionPlans);
    }

    @Override
    public void queryInventoryAsync(final SubscribeHelper subscribeHelper) {
        final FakeBillingListener listener
            = new FakeBillingListener(getSubscriptionPlans(), subscribeHelper);
        queryInventoryAsync(listener);
    }

    /**
     * This overload lets a caller supply a ready listener; it only schedules the callback.
     */
    public void queryInventoryAsync(final FakeBillingListener listener) {
        Utils.postAsync(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished();
            }
        });
    }
}
