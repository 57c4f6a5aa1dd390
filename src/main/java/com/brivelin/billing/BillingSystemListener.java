/*
 * Base for a provider-side price source that turns the configured subscription plans into price
 * tables for one billing provider and sends the resulting subscription to the backend. The
 * constructor builds a map from product id to price out of the plans' billing modes. getPrices
 * filters that map to this provider's product ids, and createActualPrice regroups it by plan id
 * and tenure. makeRealSubscription and makeFakeSubscription both post to the REST client with the
 * caller's SubscriptionChangedHandler, which receives the backend's answer.
 */
package com.brivelin.billing;

import android.text.TextUtils;
import android.util.Log;

import com.brivelin.base.BriveLinApplication;
import com.brivelin.model.BillingMode;
import com.brivelin.model.BillingMode.BillingModeType;
import com.brivelin.model.BillingProvider;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.responsehandler.SubscriptionChangedHandler;
import com.brivelin.ui.UiUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class BillingSystemListener {

	private static final String TAG = BillingSystemListener.class.getSimpleName();

	private final List<SubscriptionPlan> subscriptionPlans;
	/**
	 * Provider product id to price as text, filled once in the constructor.
	 */
	private Map<String, String> actualPrices;

	public BillingSystemListener(final List<SubscriptionPlan> subscriptionPlans) {
		this.subscriptionPlans = subscriptionPlans;

		this.actualPrices = new HashMap<String, String>();
		// getProviderName is called from the constructor, before a subclass constructor body has
		// run, so an override must not rely on subclass fields.
		final String providerName = getProviderName();
		for (final SubscriptionPlan subPlan : subscriptionPlans) {
			for (final BillingMode mode : subPlan.getBillingModes()) {
				for (final BillingProvider provider : mode.getProviders()) {
					// Only the first provider entry in each mode that matches this provider is
					// taken; if two modes share a product id, the later one overwrites the price.
					if (providerName.equals(provider.getProviderName())) {
						final String providerProductId = provider.getProviderProductId();
						this.actualPrices.put(providerProductId, String.valueOf(mode.getPrice()));
						break;
					}
				}
			}
		}
	}

	public abstract String getProviderName();

	protected final List<SubscriptionPlan> getSubscriptionPlans() {
		return subscriptionPlans;
	}

	protected final Map<String, String> getActualPrices() {
		return actualPrices;
	}

	public final List<String> getSubscriptionsProductIds() {
		return BillingUtils.getSubscriptionsProductIds(subscriptionPlans, getProviderName());
	}

	/**
	 * Regroups prices by plan id and tenure. For example, if plan "pro" has month product id "pm"
	 * and prices holds "pm" -> "4.99", the result is {"pro": {MONTH: "4.99"}}. Every plan gets an
	 * entry, which is empty when none of its tenures has a price.
	 */
	protected final Map<String, Map<BillingModeType, String>> createActualPrice(final Map<String, String> prices) {

		final Map<String, Map<BillingModeType, String>> actualSubcriptionPrices = new HashMap<String, Map<BillingModeType, String>>(
				prices.size());

		final String providerName = getProviderName();
		for (final SubscriptionPlan subPlan : subscriptionPlans) {
			final Map<BillingModeType, String> billModes = new HashMap<BillingMode.BillingModeType, String>();
			actualSubcriptionPrices.put(subPlan.getId(), billModes);

			for (final BillingModeType modeType : BillingModeType.values()) {
				final String actualPrice = prices.get(subPlan.getProviderProductId(providerName, modeType));
				// Missing (null) and empty prices are skipped, so a tenure is absent rather than
				// mapped to an empty string.
				if (!TextUtils.isEmpty(actualPrice)) {
					billModes.put(modeType, actualPrice);
				}
			}
		}

		return actualSubcriptionPrices;
	}

	/**
	 * Keeps only the prices whose product id this provider lists for some plan, then regroups them
	 * by plan.
	 */
	public Map<String, Map<BillingModeType, String>> getPrices() {
		final List<String> subscriptionProviderIds = getSubscriptionsProductIds();
		final HashMap<String, String> prices = new HashMap<String, String>(subscriptionProviderIds.size());
		for (final String productId : subscriptionProviderIds) {
			final String price = getActualPrices().get(productId);
			if (price != null) {
				prices.put(productId, price);
			}
		}
		return createActualPrice(prices);
	}

	protected void makeRealSubscription(SubscriptionChangedHandler responseHandler, String subscriptionPlanId,
			String providerName, String purchaseProductId, String orderId, String developerPayload,
			long purchaseTime, int purchaseState, String token, String receipt) {
		Log.i(TAG, getProviderName() + " calls the backend to perform the \"real subscription\" to "
				+ purchaseProductId);

		// The app's package name is sent to the backend along with the purchase details.
		final String packageName = BriveLinApplication.getInstance().getPackageName();
		BriveLinRestClient.realSubscribtion(subscriptionPlanId, packageName, orderId, developerPayload, purchaseTime,
				purchaseState, token, purchaseProductId, providerName, receipt, responseHandler);
	}

	protected void makeFakeSubscription(SubscriptionChangedHandler responseHandler, String subscriptionPlanId,
			String providerName, String purchaseProductId) {
		// paymentId is a random value from 1 to 9. The SHA-1 hex of twice that id, the product id
		// and a fixed suffix, joined by dots, is sent to the backend together with the id.
		Random random = new Random();
		int paymentId = random.nextInt(9) + 1;
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			String toSha = String.valueOf(paymentId * 2) + "." + purchaseProductId + "." + "SALT_PLACEHOLDER";
			sha.update(toSha.getBytes());
			String sha1 = UiUtils.byteArrayToHexString(sha.digest());

			BriveLinRestClient.fakeSubscribtion(subscriptionPlanId, purchaseProductId, providerName, paymentId, sha1,
					responseHandler);
		} catch (NoSuchAlgorithmException e) {
			// If SHA-1 is unavailable, no request is sent and the handler is never called.
			e.printStackTrace();
		}
	}
}
