/*
 * Base for a billing provider that a SubscribeHelper drives. The helper calls startSetup, then
 * queryInventoryAsync, then a purchase launch, and the delegate reports back through the helper's
 * callbacks. Its only state is two flags, setupDone and disposed, plus the plan list given at
 * construction.
 */
package com.brivelin.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.brivelin.model.SubscriptionPlan;

import java.util.List;

public abstract class BillingSystemDelegate {

	private static final String TAG = BillingSystemDelegate.class.getSimpleName();

	private final List<SubscriptionPlan> subscriptionPlans;
	private boolean setupDone;

	private boolean disposed;

	/**
	 * Starts with setup not done, so SubscribeHelper.startSetup will go on to call startSetup
	 * here.
	 */
	public BillingSystemDelegate(final List<SubscriptionPlan> subscriptionPlans) {
		this(subscriptionPlans, false);
	}

	public BillingSystemDelegate(final List<SubscriptionPlan> subscriptionPlans, final boolean setupDone) {
		this.subscriptionPlans = subscriptionPlans;
		this.setupDone = setupDone;
		this.disposed = false;
	}

	public abstract boolean isSubscriptionsSupported();

	public abstract void queryInventoryAsync(SubscribeHelper subscribeHelper);

	public abstract boolean launchPurchaseFlow(Activity callingActivity, String sku, String subscriptionPlanId,
			SubscribeHelper subscribeHelper, String payload);

	public abstract String getProviderName();

	/**
	 * Forwards unchanged to launchPurchaseFlow unless a subclass overrides it; SubscribeHelper
	 * calls this for the googleplay provider.
	 */
	public boolean launchSubscriptionPurchaseFlow(Activity callingActivity, String sku, String subscriptionPlanId,
			SubscribeHelper subscribeHelper, String payload) {
		return launchPurchaseFlow(callingActivity, sku, subscriptionPlanId, subscribeHelper, payload);
	}

	/**
	 * Returns false, meaning the result was not consumed, unless a subclass overrides it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Clearing setupDone makes SubscribeHelper.isActionAllowed false; disposed is never reset
	 * afterwards.
	 */
	public void dispose() {
		Log.d(TAG, "Disposing");

		this.setupDone = false;

		disposed = true;
	}

	/**
	 * Default setup finishes synchronously: it marks setup done and reports success before
	 * returning, so the helper's onSetupDone and its inventory query run inside this call.
	 */
	public void startSetup(SubscribeHelper subscribeHelper) {
		setSetupDone(true);
		subscribeHelper.onSetupDone(true, getProviderName());
	}

	protected void setSetupDone(boolean setupDone) {
		if (this.setupDone != setupDone) {
			this.setupDone = setupDone;
		}
	}

	public final boolean isDisposed() {
		return disposed;
	}

	protected final List<SubscriptionPlan> getSubscriptionPlans() {
		return subscriptionPlans;
	}

	public final boolean isSetupDone() {
		return setupDone;
	}

}
