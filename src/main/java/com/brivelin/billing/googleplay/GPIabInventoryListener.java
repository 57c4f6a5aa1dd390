package com.brivelin.billing.googleplay;

import android.util.Log;

import com.brivelin.billing.BillingSystemListener;
import com.brivelin.billing.SubscribeHelper;
import com.brivelin.model.SubscriptionPlan;

import java.util.List;
import java.util.Map;

/**
 * A listener to the event of Google Play inventory query
 */
public class GPIabInventoryListener extends BillingSystemListener
        implements GooglePlayBillingProvider.QueryInventoryFinishedListener {
    /**
     * Debug tag to identify logs
     */
    private static final String TAG = GPIabInventoryListener.class.getSimpleName();

    @Override
    public String getProviderName() {
        return "googleplay";
    }

    /**
     * Subscribe helper which is notified by callback result.<br/>
     * It will be set to <code>null</code> in the end of the callback method.
     */
    private SubscribeHelper subscribeHelper;

    public GPIabInventoryListener(final SubscribeHelper subscribeHelper, final List<SubscriptionPlan> subscriptionPlans) {
        super(subscriptionPlans);
        this.subscribeHelper = subscribeHelper;
    }

    /**
     * Runs once per query: the helper is cleared at the end, so a second call would fail on the
     * null helper.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        Log.d(TAG, "Query inventory finished.");

        final boolean isFailure = result.isFailure();

        final Map<String, String> actualPrices = getActualPrices();
        // Old prices are dropped first, so a failed query leaves no stale prices from an earlier
        // call.
        actualPrices.clear();

        if (!isFailure) {
            Log.d(TAG, "Query inventory was successful.");

            // Plans with no SKU details get no price entry; owned purchases are only logged here.
            for (final String planProductId : getSubscriptionsProductIds()) {
                final SkuDetails details = inv.getSkuDetails(planProductId);
                if (details != null) {
                    actualPrices.put(planProductId, details.getPrice());
                }

                Purchase purchase = inv.getPurchase(planProductId);
                if (purchase != null) {
                    Log.i(TAG, "Found a purchase: " + purchase.getOrderId() + " (" + purchase + ")");
                }
            }

            // Must run before the helper is cleared, because it reaches the provider through the
            // helper.
            handleTestPurchases(inv);
        }
        else {
            Log.d(TAG, "Failed to query inventory: " + result);
        }

        // Reports prices even on failure; in that case the price map was just emptied.
        subscribeHelper.onQueryInventoryFinished(!isFailure, getPrices(), getProviderName());
        subscribeHelper = null;
    }

    /**
     * Consumes the Google Play test purchase if it is present
     * and logs whether the user has the test subscription
     *
     * @param inv current inventory result
     */
    private void handleTestPurchases(final Inventory inv) {
        // Consuming the static test purchase lets the same test item be bought again.
        final Purchase fakePurchase = inv.getPurchase("android.test.purchased");
        if (fakePurchase != null) {
            Log.d(TAG, "We have a fake purchase. Consuming it.");
            ((GooglePlayBillingProvider) subscribeHelper.getBillingSystemDelegate()).consumeAsync(fakePurchase, subscribeHelper);
        }

        // Only logged; nothing else depends on whether the test subscription exists.
        final Purchase testSubscription = inv.getPurchase("brivelin_subscription.test.monthly");
        final boolean hasTestPlan = testSubscription != null;
        Log.d(TAG, "User " + (hasTestPlan ? "HAS" : "DOES NOT HAVE") + " test subscription.");
    }
}
