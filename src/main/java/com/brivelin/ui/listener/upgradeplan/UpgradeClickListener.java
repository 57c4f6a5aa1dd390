/*
 * Handles a tap on a plan's upgrade button. The host fragment is held only weakly, so the click is
 * ignored once that fragment is gone. If the user already has a premium plan, a dialog is shown
 * and the click ends there. For the Globe partner, that dialog confirms a direct weekly
 * subscription change sent over REST while a progress dialog spins. Otherwise a billing tenure is
 * chosen from the prices that are present, either through a tenure dialog or directly, and
 * reported back to the fragment with the request code.
 */
package com.brivelin.ui.listener.upgradeplan;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.google.gson.JsonElement;
import com.brivelin.billing.BillingUtils;
import com.brivelin.billing.SubscribeHelper;
import com.brivelin.lib.R;
import com.brivelin.model.BillingMode.BillingModeType;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.model.SubscriptionStyle;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.responsehandler.SubscriptionChangedHandler;
import com.brivelin.ui.ChooseSubscriptionTenureDialog;
import com.brivelin.ui.ProgressDialogEnabled;
import com.brivelin.ui.UiUtils;
import com.brivelin.ui.UpgradePlanFragment;
import com.brivelin.utils.Partnerships;
import com.brivelin.utils.Partnerships.Partner;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class UpgradeClickListener implements View.OnClickListener {

	/**
	 * Weak so this listener, once attached to a view, does not keep the fragment reachable;
	 * onClick then finds null and does nothing.
	 */
	private final WeakReference<UpgradePlanFragment> fragmentRef;
	private final SubscriptionPlan currentSubscriptionPlan;
	private final SubscriptionPlan upgradeSubscriptionPlan;
	private final SubscriptionStyle upgradeSubscriptionStyle;
	private final int requestCode;
	/**
	 * Display price per billing mode; a missing or empty entry means that tenure is not offered
	 * (see the TextUtils.isEmpty checks).
	 */
	private final Map<BillingModeType, String> actualPrices;
	private final String providerName;
	private SubscribeHelper subscribeHelper;
	private static final String CHOOSE_PLAN_TYPE = "choose_plan_type";

	public UpgradeClickListener(UpgradePlanFragment fragment, SubscribeHelper subscribeHelper,
								int requestCode,
								SubscriptionPlan currentSubscriptionPlan,
								SubscriptionPlan upgradeSubscriptionPlan,
								SubscriptionStyle upgradeSubscriptionStyle,
								Map<BillingModeType, String> actualPrices, String providerName) {

		this.subscribeHelper = subscribeHelper;

		this.currentSubscriptionPlan = currentSubscriptionPlan;
		this.upgradeSubscriptionPlan = upgradeSubscriptionPlan;
		this.requestCode = requestCode;
		this.providerName = providerName;
		this.actualPrices = actualPrices;
		this.upgradeSubscriptionStyle = upgradeSubscriptionStyle;
		this.fragmentRef = new WeakReference<UpgradePlanFragment>(fragment);
	}

	@Override
	public void onClick(final View v) {
		MixpanelProvider.getAndroid().trackEvent("upgrade_subscribe_click", "Plan", upgradeSubscriptionPlan.getId ());
		final UpgradePlanFragment fragment = fragmentRef.get();
		if (fragment != null) {

			// Premium users never reach tenure selection: both branches only show a dialog, and
			// the return below ends the click.
			if (currentSubscriptionPlan.isPremiumPlan()) {
				if (Partnerships.belongsToPartner(Partner.GLOBE)) {
					OnClickListener onConfirmUpgradeClick = new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The host activity must implement ProgressDialogEnabled, or this cast
							// throws.
							ProgressDialogEnabled baseActivity = (ProgressDialogEnabled) fragment.getActivity();
							baseActivity.showProgressDialog();
							// The tenure is fixed to "week" here, and the decorator hides the
							// progress dialog whatever the outcome.
							BriveLinRestClient
									.changeSubscription(UpgradeClickListener.this.upgradeSubscriptionPlan.getId(),
											"week",
											new DismissProgressDialogResponseHandlerDecorator(subscribeHelper, baseActivity));
						}
					};
					UiUtils.presentDialog(fragment.getActivity(), null, fragment.getActivity().getString(R.string.upgrade_dialog_globe_switch_plan_confirmation_weekly),
							R.string.ui_continue_button, onConfirmUpgradeClick);
				} else {
					MixpanelProvider.getAndroid().trackEvent("upgrade_upgrade_from_premium_plan_attempt", "Plan", upgradeSubscriptionPlan.getId());
					UiUtils.presentDialog(fragment.getActivity(), null,
							fragment.getString(R.string.upgrade_plan_change_premium),
							R.string.ui_continue_button);
				}
				return;
			}

			// Any earlier tenure dialog under the same tag is removed so only one is shown; only
			// the two-tenure branch below commits this transaction, through show.
			FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
			Fragment prev = fragment.getFragmentManager().findFragmentByTag(CHOOSE_PLAN_TYPE);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			String weeklyPrice = actualPrices.get(BillingModeType.WEEK);
			String monthlyPrice = actualPrices.get(BillingModeType.MONTH);
			String yearlyPrice = actualPrices.get(BillingModeType.YEAR);
			boolean hasWeekly = !TextUtils.isEmpty(weeklyPrice);
			boolean hasMonthly = !TextUtils.isEmpty(monthlyPrice);
			boolean hasYearly = !TextUtils.isEmpty(yearlyPrice);


			if (Partnerships.belongsToPartner(Partner.GLOBE)) {
								// Globe partner: confirm, then proceed with the weekly tenure
				OnClickListener onConfirmUpgradeClick = new OnClickListener() {

					@Override
					public void onClick(View v) {
						BillingModeType billingModeType = BillingModeType.WEEK;
						BillingUtils.reportChosenTenureToFragment(fragment, requestCode,
								upgradeSubscriptionPlan, billingModeType, providerName);
					}
				};
				UiUtils.presentDialog(fragment.getActivity(), null, fragment.getString(R.string.upgrade_dialog_globe_upgrade_plan_confirmation_weekly),
						R.string.ui_continue_button, onConfirmUpgradeClick);
			} else {

				// A choice is offered only when both monthly and yearly prices exist, e.g. MONTH
				// "4.99" and YEAR "39.99"; a weekly price does not count here.
				if (hasMonthly && hasYearly) {
					ChooseSubscriptionTenureDialog.newInstance(fragment, requestCode,
							upgradeSubscriptionPlan, monthlyPrice, yearlyPrice, providerName,
							upgradeSubscriptionStyle)
							.show(ft, CHOOSE_PLAN_TYPE);
				} else {

					// Priority is week, then month, then year, e.g. WEEK "0.99" and MONTH "4.99"
					// with no yearly price gives WEEK; if no price is present at all it falls
					// through to YEAR.
					BillingModeType type = hasWeekly ? BillingModeType.WEEK : hasMonthly ? BillingModeType.MONTH
							: BillingModeType.YEAR;
					BillingUtils.reportChosenTenureToFragment(fragment, requestCode,
							upgradeSubscriptionPlan, type, providerName);
				}
			}

		}
	}

	/**
	 * Wraps SubscriptionChangedHandler so each of the four success and failure callbacks hides the
	 * progress dialog before delegating, so the spinner ends on every outcome and overload.
	 */
	private class DismissProgressDialogResponseHandlerDecorator extends SubscriptionChangedHandler {

		private final ProgressDialogEnabled progressDialogEnabled;

		DismissProgressDialogResponseHandlerDecorator(SubscribeHelper subscribeHelper,
				ProgressDialogEnabled progressDialogEnabled) {
			super(subscribeHelper);
			this.progressDialogEnabled = progressDialogEnabled;
		}

		@Override
		public void onSuccess(int statusCode, String content) {
			progressDialogEnabled.hideProgressDialog();
			super.onSuccess(statusCode, content);
		}

		@Override
		public void onSuccess(JsonElement response) {
			progressDialogEnabled.hideProgressDialog();
			super.onSuccess(response);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			progressDialogEnabled.hideProgressDialog();
			super.onFailure(error, content);
		}

		@Override
		public void onFailure(Throwable e) {
			progressDialogEnabled.hideProgressDialog();
			super.onFailure(e);
		}
	}
}
