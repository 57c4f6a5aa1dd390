/*
 * Shared helpers for the billing flow, neither of which keeps state. One hands a chosen plan and
 * tenure back to a fragment as if it came from an activity result. The other lists a provider's
 * product ids across all plans and tenures.
 */
package com.brivelin.billing;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.brivelin.model.BillingMode.BillingModeType;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.LinkedList;
import java.util.List;

public final class BillingUtils {

	public static final String EXTRA_SUBSCRIPTION_PLAN = "EXTRA_SUBSCRIPTION_PLAN";
	public static final String EXTRA_SUBSCRIPTION_TENURE = "EXTRA_SUBSCRIPTION_TENURE";
	public static final String EXTRA_PROVIDER_NAME = "EXTRA_PROVIDER_NAME";

	/**
	 * Logs the choice to Mixpanel, then calls the fragment's onActivityResult directly with
	 * RESULT_OK, so the fragment reads the plan, tenure and provider from the three extras.
	 */
	public static final void reportChosenTenureToFragment(final Fragment fragment, final int requestCode,
			final SubscriptionPlan subscriptionPlan, final BillingModeType tenure, final String providerName) {

		MixpanelProvider.getAndroid().trackEvent("upgrade_choosetenure_click", "Plan", subscriptionPlan.getId(),
				"Tenure", tenure.toString());
		final Intent data = new Intent();
		data.putExtra(EXTRA_SUBSCRIPTION_PLAN, subscriptionPlan);
		data.putExtra(EXTRA_SUBSCRIPTION_TENURE, tenure);
		data.putExtra(EXTRA_PROVIDER_NAME, providerName);
		fragment.onActivityResult(requestCode, Activity.RESULT_OK, data);
	}

	/**
	 * Order follows the plans, then BillingModeType.values() order, so each plan contributes at
	 * most one id per tenure.
	 */
	public static final List<String> getSubscriptionsProductIds(
			final List<SubscriptionPlan> subscriptionPlans, 
			final String providerName) {
		final List<String> idsList = new LinkedList<String>();

		for (final SubscriptionPlan plan : subscriptionPlans) {
			for (final BillingModeType type : BillingModeType.values()) {
				final String providerProductId = plan.getProviderProductId(providerName, type);
				// Only an empty string is skipped; any other returned value is added.
				if (!"".equals(providerProductId)) {
					idsList.add(providerProductId);
				}
			}
		}
		return idsList;
	}

}
