package com.brivelin.billing.googleplay;

import android.util.Log;

import com.brivelin.billing.BillingSystemListener;
import com.brivelin.billing.SubscribeHelper;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.responsehandler.SubscriptionChangedHandler;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.List;

/**
 * {@link BillingSystemListener} implementation for Google Play billing system
 */
public final class GPIabListener extends BillingSystemListener
        implements GooglePlayBillingProvider.OnIabPurchaseStateChangedListener,
                   GooglePlayBillingProvider.OnIabSetupFinishedListener,
                   GooglePlayBillingProvider.OnConsumeFinishedListener {

    @Override
    public String getProviderName() {
        return "googleplay";
    }

    /**
     * Debug tag to identify logs
     */
    private static final String TAG = GPIabListener.class.getSimpleName();

    /**
     * An ID of a subscription plan
     */
    private final String subscriptionPlanId;

    /**
     * Subscribe helper which is notified by callback result.<br/>
     * It will be set to <code>null</code> in the end of the callback method.
     */
    private SubscribeHelper subscribeHelper;

    /**
     * An empty plan ID is passed for flows that purchase no plan, such as setup and consumption.
     */
    public GPIabListener(List< SubscriptionPlan > subscriptionPlans, SubscribeHelper subscribeHelper) {
        this(subscriptionPlans, "", subscribeHelper);
    }

    /**
     * Constructor
     * @param subscriptionPlans available subscription plans
     * @param subscriptionPlanId ID of a subscription plan to purchase
     * @param subscribeHelper subscribe helper for callbacks notification<br/>
     *                        It will be set to <code>null</code> in the end of the callback method.
     */
    public GPIabListener(List< SubscriptionPlan > subscriptionPlans, String subscriptionPlanId, SubscribeHelper subscribeHelper) {
        super(subscriptionPlans);
        this.subscriptionPlanId = subscriptionPlanId;
        this.subscribeHelper = subscribeHelper;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        Log.d(TAG, "Setup finished.");

        if (!result.isSuccess()) {
            Log.e(TAG, "Problem setting up in-app billing: " + result);
        }

        // The helper is cleared after the first notification, so only one setup result is
        // delivered; a later callback only logs.
        if (subscribeHelper != null) {
            subscribeHelper.onSetupDone(result.isSuccess(), getProviderName());
            subscribeHelper = null;
        }
        else {
            Log.e(TAG, "Problem notifying subscribeHelper; SubscribeHelper fragment was stopped already");
        }
    }

    /**
     * A callback of consumption event.
     *
     * @param purchase purchase which was consumed
     * @param result result of a consumption
     */
    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

        if (result.isSuccess()) {
            Log.d(TAG, "Consumption successful. Provisioning.");
        }
        else {
            Log.d(TAG, "Error while consuming: " + result);
        }

        Log.d(TAG, "End consumption flow.");
        // Clearing the helper ends this listener's use; later purchase callbacks would fail on a
        // null helper.
        subscribeHelper = null;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

        // Failure is checked first; a success without a purchase object is also treated as a
        // failure.
        if (!result.isSuccess()) {
            onGPlayPurchasedFailed(result);
        }
        else if (purchase == null) {
            Log.e(TAG, "Billing system reported purchase success, but purchase object is null");
            onGPlayPurchasedFailed(result);
        }
        else if ("android.test.purchased".equals(purchase.getSku())) {
            onGPlayFakePurchaseSucceeded(subscriptionPlanId, purchase);
        }
        else {
            onGPlayPurchaseSucceeded(subscriptionPlanId, result, purchase);
        }

        // The helper is cleared only after the chosen branch has used it, so this listener handles
        // one purchase.
        subscribeHelper = null;
    }

    @Override
    public void onIabPurchaseStarted() {
        // Requires the helper to be set; a call after any finishing callback would fail on the
        // null helper.
        subscribeHelper.onSubscribingStarted();
    }

    /**
     * A callback of a failed Google Play purchase
     *
     * @param result Google Play result object which is passed to the callback
     */
    private void onGPlayPurchasedFailed(final IabResult result) {
        Log.e(TAG, "The purchase failed in Google Play. Result: " + result);

        // Analytics Event for Purchase Flow Result
        MixpanelProvider.getAndroid().trackEvent("upgrade_subscribe_googleplay_fail", "Message", result.getMessage(), "Response", result.getResponse());

        // Passes false with no further data; the helper is cleared by the caller after this
        // returns.
        subscribeHelper.onSubscribingFinished(false, null);
    }

    /**
     * A callback of a successfully made Google Play purchase
     *
     * @param subscriptionPlanId ID of a subscription plan which was purchased
     * @param result Google Play result object which is passed to the callback
     * @param purchase Google Play purchase object which is passed to the callback
     */
    private void onGPlayPurchaseSucceeded(String subscriptionPlanId, IabResult result, Purchase purchase) {
        Log.i(TAG, "The purchase for " + purchase + " succeeded in Google Play. Result: " + result);
        final String sku = purchase.getSku();
        final String orderId = purchase.getOrderId();
        final long purchaseTime = purchase.getPurchaseTime();

        // Mixpanel Analytics Event.
        MixpanelProvider.getAndroid().trackEvent("upgrade_subscribe_googleplay_success", "Message",
                result.getMessage(), "Response", result.getResponse(), "Item Type", purchase.getItemType(),
                "Order ID", orderId, "Purchase Type", purchaseTime, "SKU", sku);

        // The handler captures the helper now, before onIabPurchaseFinished clears the field.
        final SubscriptionChangedHandler handler = new SubscriptionChangedHandler(subscribeHelper);

        // Order ID, token and signature go with the plan so the backend can record the real
        // subscription.
        makeRealSubscription(
                handler,
                subscriptionPlanId,
                getProviderName(),
                sku,
                orderId,
                purchase.getDeveloperPayload(),
                purchaseTime,
                purchase.getPurchaseState(),
                purchase.getToken(),
                purchase.getSignature());
    }

    /**
     * A callback of a successfully made Google Play fake purchase
     *
     * @param subscriptionPlanId ID of a subscription plan which was purchased
     * @param purchase Google Play purchase object which is passed to the callback
     */
    private void onGPlayFakePurchaseSucceeded(String subscriptionPlanId, Purchase purchase) {
        // The helper is captured before consumption starts and before the field is cleared.
        final SubscriptionChangedHandler handler = new SubscriptionChangedHandler(subscribeHelper);
        makeFakeSubscription(handler,
                subscriptionPlanId,
                getProviderName(),
                purchase.getSku());

        // Consuming the test purchase lets the same test SKU be bought again.
        Log.i(TAG, "We've got a fake purchase. Consuming it.");
        ((GooglePlayBillingProvider) subscribeHelper.getBillingSystemDelegate())
                .consumeAsync(purchase, subscribeHelper);
    }
}
