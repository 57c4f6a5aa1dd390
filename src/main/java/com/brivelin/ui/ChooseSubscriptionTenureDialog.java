/*
 * Shows a dialog in which the user picks monthly or yearly billing for a subscription plan, then
 * reports the choice to the fragment that opened it. newInstance packs the plan, both prices, the
 * provider name and the style into the arguments bundle and records the target fragment and
 * request code. onCreateView reads these back, fills the title and price texts and wires both
 * buttons. Each button has its own ClickListener holding a tenure, which passes plan, tenure and
 * provider name to BillingUtils.reportChosenTenureToFragment and then dismisses the dialog.
 */
package com.brivelin.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.brivelin.billing.BillingUtils;
import com.brivelin.lib.R;
import com.brivelin.model.BillingMode;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.model.SubscriptionStyle;
import com.brivelin.ui.widget.PFButton;
import com.brivelin.ui.widget.PFTextView;

public class ChooseSubscriptionTenureDialog extends SherlockDialogFragment {

	private static final String TAG = ChooseSubscriptionTenureDialog.class
			.getSimpleName();

	/**
	 * Keys for the arguments bundle; newInstance writes under them and onCreateView reads back
	 * under the same keys, so both sides must stay in step.
	 */
	private static final String ARGUMENT_SUBSCRIPTION_PLAN = "ARGUMENT_SUBSCRIPTION_PLAN";
	private static final String ARGUMENT_MONTHLY_PRICE = "ARGUMENT_MONTHLY_PRICE";
	private static final String ARGUMENT_YEARLY_PRICE = "ARGUMENT_YEARLY_PRICE";
	private static final String ARGUMENT_BILLING_PROVIDER_NAME = "ARGUMENT_BILLING_PROVIDER_NAME";
	private static final String ARGUMENT_SUBSCRIPTION_STYLE = "ARGUMENT_SUBSCRIPTION_STYLE";

	/**
	 * Both fields are filled in onCreateView from the arguments and read later by ClickListener
	 * when a button is pressed.
	 */
	private SubscriptionPlan subscriptionPlan;
	private String providerName;

	/**
	 * Use this instead of the constructor: the values go into the arguments bundle, which the
	 * fragment framework keeps when it recreates the dialog, and the target fragment plus request
	 * code tell the click handler where to send the result.
	 */
	public static ChooseSubscriptionTenureDialog newInstance(
			Fragment targetFragment, int requestCode,
			SubscriptionPlan subscriptionPlan, String monthlyPrice,
			String yearlyPrice, String billingProviderName,
			SubscriptionStyle subscriptionStyle) {

		ChooseSubscriptionTenureDialog dialog = new ChooseSubscriptionTenureDialog();

        dialog.setTargetFragment(targetFragment, requestCode);

		Bundle args = new Bundle();

		args.putSerializable(ARGUMENT_SUBSCRIPTION_PLAN, subscriptionPlan);
		args.putString(ARGUMENT_MONTHLY_PRICE, monthlyPrice);
		args.putString(ARGUMENT_YEARLY_PRICE, yearlyPrice);
		args.putString(ARGUMENT_BILLING_PROVIDER_NAME, billingProviderName);
		args.putSerializable(ARGUMENT_SUBSCRIPTION_STYLE, subscriptionStyle);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Frameless dialog with the Sherlock dialog theme; it is set in onCreate so it applies
        // before the dialog window is built.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Sherlock_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle arguments = getArguments();

		subscriptionPlan = (SubscriptionPlan) arguments
				.getSerializable(ARGUMENT_SUBSCRIPTION_PLAN);

		providerName = arguments.getString(ARGUMENT_BILLING_PROVIDER_NAME);
		
		String monthlyPrice = arguments.getString(ARGUMENT_MONTHLY_PRICE);
		String yearlyPrice = arguments.getString(ARGUMENT_YEARLY_PRICE);

		View rootView = inflater.inflate(
				R.layout.dialogfragment_choose_subscription_plan_type, null);

		// The style is used directly by prepareDialogButtons to read the button colour, so
		// newInstance must be given a non-null style.
		SubscriptionStyle subscriptionStyle = (SubscriptionStyle) getArguments()
				.getSerializable(ARGUMENT_SUBSCRIPTION_STYLE);
		
		prepareDialogButtons(rootView, subscriptionStyle);

		PFTextView title = (PFTextView) rootView
				.findViewById(R.id.dialog_upgrade_plan_title);
		// The plan name is upper-cased and inserted into the title pattern; the plan argument must
		// be non-null here.
		title.setText(getString(R.string.upgrade_plan_dialog_title_pattern,
				subscriptionPlan.getName().toUpperCase()));

		PFTextView montlyPriceField = (PFTextView) rootView
				.findViewById(R.id.dialog_upgrade_plan_price_month);

		PFTextView yearlyPriceField = (PFTextView) rootView
				.findViewById(R.id.dialog_upgrade_plan_price_year);

		montlyPriceField.setText(getString(
				R.string.upgrade_plan_tenure_dialog_month_pattern,
				monthlyPrice));
		// The monthly price is inserted into a string pattern, while the yearly text comes from
		// UiUtils.yearlyToMonthlyPriceHack, given the activity and the raw yearly price string.
		yearlyPriceField.setText(UiUtils.yearlyToMonthlyPriceHack(getActivity(), yearlyPrice));

		return rootView;
	}

	/**
	 * Both buttons get the style's upgrade-button colour and differ only in the tenure their
	 * listener carries.
	 */
	private void prepareDialogButtons(View rootView, SubscriptionStyle subscriptionStyle) {
		PFButton monthButton = (PFButton) rootView
				.findViewById(R.id.dialog_upgrade_plan_button_monthly);
		monthButton.setBackgroundColor(subscriptionStyle.getUpgradeButton());
		monthButton.setOnClickListener(new ClickListener(
				BillingMode.BillingModeType.MONTH));

		PFButton yearlyButton = (PFButton) rootView
				.findViewById(R.id.dialog_upgrade_plan_button_yearly);
		yearlyButton.setBackgroundColor(subscriptionStyle.getUpgradeButton());
		yearlyButton.setOnClickListener(new ClickListener(
				BillingMode.BillingModeType.YEAR));
	}

	/**
	 * A non-static inner class, so onClick can reach the dialog's target fragment, request code
	 * and fields.
	 */
	private final class ClickListener implements View.OnClickListener {

		private final BillingMode.BillingModeType tenure;

		ClickListener(BillingMode.BillingModeType tenure) {
			this.tenure = tenure;
		}

		@Override
		public void onClick(final View viewWhichWasClicked) {
			// Reports the choice before dismissing; the target and request code are those set in
			// newInstance.
			BillingUtils.reportChosenTenureToFragment(getTargetFragment(),
					getTargetRequestCode(), subscriptionPlan, tenure,
					providerName);
			dismiss();
		}
	}

}
