/*
 * Coordinates one subscription session between the UI, a BillingSystemDelegate and the backend.
 * Calls go in this order: construct, then startSetup, which asks the delegate to set up. The
 * delegate calls onSetupDone, which starts the inventory query, and onQueryInventoryFinished
 * stores the prices and allows actions. launchSubscribeFlow or unsubscribe then starts a change,
 * and onSubscribingStarted and onSubscribingFinished report its progress. The actionAllowed flag
 * blocks a second change while one is pending. After dispose, public methods throw
 * IllegalStateException and callbacks are ignored.
 */
package com.brivelin.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.BillingMode;
import com.brivelin.model.BillingMode.BillingModeType;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.responsehandler.SubscriptionChangedHandler;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.HashMap;
import java.util.Map;

public class SubscribeHelper {

	private static final String TAG = SubscribeHelper.class.getSimpleName();

	private final String packageName;

	private boolean isDisposed;
	private BillingSystemDelegate purchaseDelegate;
	private SubscribeFlowListener flowListener;

	/**
	 * Maps plan id to tenure to price text; it stays empty until the first inventory query
	 * finishes.
	 */
	private Map<String, Map<BillingModeType, String>> actualSubcriptionPrices;

	/**
	 * Plan and provider shown as current; set to the pending choice during a change and reloaded
	 * from BriveLinCentral afterwards.
	 */
	private CurrentSubscriptionInfo currentSubscriptionInfo;

	/**
	 * Set true when an inventory query or subscription flow finishes, and false when setup or a
	 * change starts.
	 */
	private boolean actionAllowed;

	/**
	 * Callback interface for listeners to be notified about the subscription
	 * flow events.
	 */
	public interface SubscribeFlowListener {
		void onUpdatedInventoryList(final boolean success);

		void onStartSubscriptionFlow(final boolean started);

		void onAdviseUserToCheckBillingAccount(String providerName);

		void onSubscriptionPlanChanged();

		void onFinishSubscriptionFlowSetup(final boolean setupSuccess, final String billingProviderName);

		void onFinishSubscriptionFlow(final boolean successfulPurchase, final Throwable error);
	}

	public Map<String, Map<BillingModeType, String>> getActualSubscriptionPrices() throws IllegalStateException {
		if (isDisposed) {
			throw new IllegalStateException(getClass().getSimpleName() + " is disposed!");
		}

		return actualSubcriptionPrices;
	}

	public SubscriptionPlan getSubscriptionPlan() throws IllegalStateException {
		if (isDisposed) {
			throw new IllegalStateException(getClass().getSimpleName() + " is disposed!");
		}

		return currentSubscriptionInfo.getSubscriptionPlan();
	}

	public String getCurrentSubscriptionBillingProvider() throws IllegalStateException {
		if (isDisposed) {
			throw new IllegalStateException(getClass().getSimpleName() + " is disposed!");
		}

		return currentSubscriptionInfo.getCurrentSubscriptionBillingProvider();
	}

	/**
	 * All three must hold: not disposed, delegate setup done, and no change in progress.
	 */
	public boolean isActionAllowed() {
		return !isDisposed && purchaseDelegate.isSetupDone() && actionAllowed;
	}

	public boolean isDisposed() {
		return this.isDisposed;
	}

	public BillingSystemDelegate getBillingSystemDelegate() {
		return this.purchaseDelegate;
	}

	/**
	 * Reads the current plan and provider from BriveLinCentral right away, so that singleton must
	 * already hold a current subscription.
	 */
	public SubscribeHelper(final Context ctx, final SubscribeFlowListener purchaseFlowListener,
			BillingSystemDelegate purchaseDelegate) {

		this.purchaseDelegate = purchaseDelegate;
		this.flowListener = purchaseFlowListener;
		this.isDisposed = false;
		this.actionAllowed = false;

		this.packageName = ctx.getPackageName();

		this.currentSubscriptionInfo = new CurrentSubscriptionInfo();
		this.actualSubcriptionPrices = new HashMap<String, Map<BillingMode.BillingModeType, String>>(0);
	}

	/**
	 * A second call only logs. The first disposes the delegate and drops the listener, so later
	 * callbacks have nothing to notify.
	 */
	public void dispose() {
		if (isDisposed) {
			Log.d(TAG, "Trying to dispose already disposed SubscripbeHelper object.");
			return;
		}

		isDisposed = true;

		purchaseDelegate.dispose();
		flowListener = null;

		Log.d(TAG, "SubscripbeHelper object has been disposed.");
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) throws IllegalStateException {
		if (isDisposed) {
			throw new IllegalStateException(getClass().getSimpleName() + " is disposed!");
		}

		return purchaseDelegate.handleActivityResult(requestCode, resultCode, data);
	}

	public void invalidateCurrentSubscriptionPlan() throws IllegalStateException {
		if (isDisposed) {
			throw new IllegalStateException(getClass().getSimpleName() + " is disposed!");
		}

		currentSubscriptionInfo.invalidateSubscriptionState();
	}

	/**
	 * Blocks further actions and tells the listener a flow started before the backend call; the
	 * handler is created with this helper.
	 */
	public void unsubscribe() throws IllegalStateException {
		if (isDisposed) {
			throw new IllegalStateException(getClass().getSimpleName() + " is disposed!");
		}
		actionAllowed = false;
		flowListener.onStartSubscriptionFlow(true);
		BriveLinRestClient.unsubscribe(new SubscriptionChangedHandler(this));
	}

	/**
	 * Initiate the UI flow for a subscription.
	 * 
	 * @param tenure
	 *            Week, month, year
	 * @param subscriptionPlan
	 *            the plan to subscribe to
	 * @param providerName
	 *            Sandbox, Google Play, Globe Egg
	 */
	public boolean launchSubscribeFlow(final Activity callingActivity, BillingModeType tenure,
			final SubscriptionPlan subscriptionPlan, final String providerName) throws IllegalStateException {
		if (isDisposed) {
			throw new IllegalStateException(getClass().getSimpleName() + " is disposed!");
		}

		// The store purchase is used only when actions are allowed and the plan is premium.
		// Otherwise the backend is asked to change the plan directly, and that includes a premium
		// plan while a change is pending.
		boolean subscriptionCreating = false;
		if (actionAllowed && subscriptionPlan.isPremiumPlan()) {
			try {
				// If subscriptions are unsupported or subscribe returns false, the listener is
				// told the flow did not start and false is returned.
				if (isSubscriptionsSupported() && subscribe(callingActivity, subscriptionPlan, tenure, providerName)) {
					subscriptionCreating = true;
				} else {
					Log.e("Mixpanel", "We are not subscribed to anything. But we should!");
					MixpanelProvider.getAndroid().trackNastyError("not_subscribed_but_should",
							subscriptionPlan.getBillingModes().toString());
					onSubscribtionFlowFaildToStart();
				}

			} catch (Exception ex) {
				// Any exception, such as one from a null provider name in subscribe, advises the
				// user to check the billing account. onStartSubscriptionFlow is not called and
				// false is returned.
				Log.e(TAG, "Exception occured: " + ex.getMessage(), ex);
				flowListener.onAdviseUserToCheckBillingAccount(providerName);
				MixpanelProvider.getAndroid().trackNastyError("purchase_flow_failed",
						ex.getMessage() + ". " + new Throwable().getStackTrace()[0]);
			}
		} else {
			// The tenure maps to the backend strings week, month and year; any other tenure sends
			// nothing and returns false.
			if (BillingModeType.WEEK.equals(tenure)) {
				BriveLinRestClient.changeSubscription(subscriptionPlan.getId(), "week", new SubscriptionChangedHandler(
						this));
				subscriptionCreating = true;
			} else if (BillingModeType.MONTH.equals(tenure)) {
				BriveLinRestClient.changeSubscription(subscriptionPlan.getId(), "month",
						new SubscriptionChangedHandler(this));
				subscriptionCreating = true;
			} else if (BillingModeType.YEAR.equals(tenure)) {
				BriveLinRestClient.changeSubscription(subscriptionPlan.getId(), "year", new SubscriptionChangedHandler(
						this));
				subscriptionCreating = true;
			}
		}

		// A started change records the chosen plan and provider as current and blocks actions
		// until onSubscribingFinished.
		if (subscriptionCreating) {
			currentSubscriptionInfo.updateSubscriptionState(subscriptionPlan, providerName);
			actionAllowed = false;
		}

		return subscriptionCreating;
	}

	/**
	 * Unlike the public methods, this does not throw after dispose; it just does nothing.
	 */
	private void onSubscribtionFlowFaildToStart() {
		if (!isDisposed) {
			flowListener.onStartSubscriptionFlow(false);
		}
	}

	public boolean isSubscriptionsSupported() throws IllegalStateException {
		if (isDisposed) {
			throw new IllegalStateException(getClass().getSimpleName() + " is disposed!");
		}

		boolean result = true;
		if (!purchaseDelegate.isSubscriptionsSupported()) {
			Log.e(TAG, "Subscription doesn't supported on this device!");
			result = false;
		}

		return result;
	}

	/**
	 * Chooses the launch by provider name and returns whether the purchase flow began.
	 */
	private boolean subscribe(final Activity callingActivity, final SubscriptionPlan subscriptionPlan,
			final BillingModeType tenure, final String providerName) {
		Log.d(TAG, "Try to sign a subscription.");
		boolean result = false;

		// sandbox always uses the fixed test product and returns true, whatever the delegate
		// returns.
		if (providerName.equals("sandbox")) {
			Log.i(TAG, "Launch the subscription purchase flow of the Sandbox");

			purchaseDelegate.launchPurchaseFlow(callingActivity, "android.test.purchased", subscriptionPlan.getId(),
					this, "");
			result = true;
		} else if (providerName.equals("googleplay")) {
			// googleplay needs a non-empty product id for the tenure; without one, nothing
			// launches and false is returned.
			final String subscriptionPurchaseId = subscriptionPlan.getProviderProductId(providerName, tenure);
			if (subscriptionPurchaseId.equals("")) {
				Log.d(TAG, "Product id wasn't found for " + subscriptionPlan + " | " + providerName + " provider, tenure "
						+ tenure);
			} else {
				Log.i(TAG, "Launch the subscription purchase flow of Google Play");
				result = purchaseDelegate.launchSubscriptionPurchaseFlow(callingActivity, subscriptionPurchaseId,
						subscriptionPlan.getId(), this, "");
			}
		} else if (providerName.equals("egg")) {
			Log.i(TAG, "Launch the subscription purchase flow of Globe Egg");
			// egg passes the product id on without checking whether it is empty.
			final String subscriptionPurchaseId = subscriptionPlan.getProviderProductId(providerName, tenure);
			result = purchaseDelegate.launchPurchaseFlow(callingActivity, subscriptionPurchaseId,
					subscriptionPlan.getId(), this, "");
		} else {
			Log.e(TAG, "Unsupported billing provider: " + providerName);
		}

		return result;
	}

	public void startSetup() throws IllegalStateException {
		if (isDisposed) {
			throw new IllegalStateException(getClass().getSimpleName() + " is disposed!");
		}

		// Runs setup once; if the delegate already reports setup done, it only logs.
		if (!isSetupDone()) {
			Log.d(TAG, "Starting setup.");
			actionAllowed = false;
			purchaseDelegate.startSetup(this);
		} else {
			Log.d(TAG, "Failed to start setup. The setup process has already been done or not necessary.");
		}
	}

	public boolean isSetupDone() throws IllegalStateException {
		if (isDisposed) {
			throw new IllegalStateException(getClass().getSimpleName() + " is disposed!");
		}

		return purchaseDelegate.isSetupDone();
	}

	/**
	 * On success, reloads the current plan and starts the inventory query; the listener hears the
	 * setup result only after that query has been started.
	 */
	public void onSetupDone(final boolean result, final String providerName) {
		if (!isDisposed) {
			if (result) {
				currentSubscriptionInfo.invalidateSubscriptionState();
				Log.d(TAG, "Setup successful. Querying inventory.");
				purchaseDelegate.queryInventoryAsync(SubscribeHelper.this);
			}
			flowListener.onFinishSubscriptionFlowSetup(result, providerName);
		}
	}

	/**
	 * Replaces the price table with the delegate's map and allows actions even when result is
	 * false.
	 */
	public void onQueryInventoryFinished(final boolean result,
			final Map<String, Map<BillingModeType, String>> actualSubcriptionPrices, final String providerName) {
		if (!isDisposed) {
			this.actualSubcriptionPrices = actualSubcriptionPrices;
			actionAllowed = true;
			this.flowListener.onUpdatedInventoryList(result);
		}
	}

	/**
	 * Allows actions again and reloads the current plan from BriveLinCentral, discarding the
	 * pending choice recorded by launchSubscribeFlow.
	 */
	public void onSubscribingFinished(boolean success, Throwable error) {
		if (!isDisposed) {
			actionAllowed = true;
			currentSubscriptionInfo.invalidateSubscriptionState();
			flowListener.onFinishSubscriptionFlow(success, error);
		}
	}

	/**
	 * Blocks actions from the start of a flow until onSubscribingFinished.
	 */
	public void onSubscribingStarted() {
		if (!isDisposed) {
			actionAllowed = false;
			flowListener.onStartSubscriptionFlow(true);
		}
	}

	/**
	 * Holds the plan and provider shown as current; its state is either the pending choice or a
	 * fresh copy from BriveLinCentral.
	 */
	private final class CurrentSubscriptionInfo {
		private SubscriptionPlan subscriptionPlan;
		private String lastBillingProviderName;

		private CurrentSubscriptionInfo() {
			this(BriveLinCentral.getInstance().getCurrentSubscriptionPlan(), BriveLinCentral.getInstance()
					.getCurrentSubscription().getBillingProvider());
		}

		private CurrentSubscriptionInfo(final SubscriptionPlan subscriptionPlan, final String lastBillingProviderName) {
			this.subscriptionPlan = subscriptionPlan;
			this.lastBillingProviderName = lastBillingProviderName;
		}

		private void invalidateSubscriptionState() {
			final BriveLinCentral briveLinCentral = BriveLinCentral.getInstance();
			updateSubscriptionState(briveLinCentral.getCurrentSubscriptionPlan(), briveLinCentral
					.getCurrentSubscription().getBillingProvider());
		}

		private void updateSubscriptionState(final SubscriptionPlan subscriptionPlan, final String providerName) {
			this.subscriptionPlan = subscriptionPlan;
			this.lastBillingProviderName = providerName;
		}

		public SubscriptionPlan getSubscriptionPlan() {
			return subscriptionPlan;
		}

		public String getCurrentSubscriptionBillingProvider() {
			return lastBillingProviderName;
		}

	}
	
}
