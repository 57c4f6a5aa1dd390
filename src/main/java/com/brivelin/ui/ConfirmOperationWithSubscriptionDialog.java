/*
 * Asks the user to confirm an unsubscribe operation for a subscription plan and returns the answer
 * to the fragment that opened the dialog. newInstance formats the caption from the plan name using
 * the target fragment's resources, stores caption and plan in the arguments, and records the
 * target fragment and request code. onCreateView puts the plan into one Intent shared by both
 * buttons: cancel sends RESULT_CANCELED and continue sends RESULT_OK, each after tracking an event
 * with the plan id, and then dismisses.
 */
package com.brivelin.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.brivelin.lib.R;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.ui.widget.PFButton;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.utils.mixpanel.MixpanelProvider;

public class ConfirmOperationWithSubscriptionDialog extends
		SherlockDialogFragment {

	private static final String TAG = ConfirmOperationWithSubscriptionDialog.class
			.getSimpleName();

	/**
	 * Argument keys for caption and plan; EXTRA_SUBSCRIPTION_PLAN is the Intent extra under which
	 * the receiving fragment finds the plan.
	 */
	private static final String ARGUMENT_DIALOG_CAPTION = "ARGUMENT_DIALOG_CAPTION";
	private static final String ARGUMENT_SUBSCRIPTION_PLAN = "ARGUMENT_SUBSCRIPTION_PLAN";
	private static final String EXTRA_SUBSCRIPTION_PLAN = "EXTRA_SUBSCRIPTION_PLAN";

	public static ConfirmOperationWithSubscriptionDialog newInstance(
			SubscriptionPlan subscriptionPlan, UpgradePlanFragment fragment,
			int unsubscribeDialogResultCode) {

		ConfirmOperationWithSubscriptionDialog confirmOperationWithSubscriptionDialog = new ConfirmOperationWithSubscriptionDialog();
		// The caption is formatted here, at creation time, through fragment.getString, so the
		// fragment must be attached to an activity when this is called.
		String dialogCaption = fragment.getString(
				R.string.upgrade_plan_dialog_confirm_unsubscribe,
				subscriptionPlan.getName());

		Bundle args = new Bundle();

		args.putString(ARGUMENT_DIALOG_CAPTION, dialogCaption);
		args.putSerializable(ARGUMENT_SUBSCRIPTION_PLAN, subscriptionPlan);
		confirmOperationWithSubscriptionDialog.setArguments(args);
		// The request code passed as unsubscribeDialogResultCode comes back to the target as the
		// requestCode of onActivityResult.
		confirmOperationWithSubscriptionDialog.setTargetFragment(fragment,
				unsubscribeDialogResultCode);

		return confirmOperationWithSubscriptionDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_Sherlock_Dialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		final SubscriptionPlan subPlan = (SubscriptionPlan) arguments
				.getSerializable(ARGUMENT_SUBSCRIPTION_PLAN);

		View rootView = inflater.inflate(
				R.layout.dialogfragment_confirm_operation_with_subscription,
				null);

		// One Intent carries the plan for both outcomes; the receiver tells them apart only by the
		// result code.
		final Intent data = new Intent();
		data.putExtra(EXTRA_SUBSCRIPTION_PLAN, subPlan);

		PFButton yearlyButton = (PFButton) rootView
				.findViewById(R.id.dialog_confirm_subscr_operation_button_cancel);
		// Cancel path: tracks the cancel event, then reports RESULT_CANCELED.
		yearlyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MixpanelProvider.getAndroid().trackEvent(
						"upgrade_unsubscribe_cancel", "Plan", subPlan.getId());
				Fragment fragment = getTargetFragment();
				// onActivityResult is called on the target fragment directly, not delivered
				// through an activity, so it runs synchronously inside this click.
				fragment.onActivityResult(getTargetRequestCode(),
						Activity.RESULT_CANCELED, data);
				dismiss();
			}
		});

		// The caption was already fully formatted in newInstance, so it is shown as-is.
		String dialogCaption = getArguments().getString(
				ARGUMENT_DIALOG_CAPTION);

		PFTextView dialogTextView = (PFTextView) rootView
				.findViewById(R.id.dialog_confirm_subscr_operation_body_text);
		dialogTextView.setText(dialogCaption);

		PFButton monthButton = (PFButton) rootView
				.findViewById(R.id.dialog_confirm_subscr_operation_button_continue);
		// Continue path: same steps as cancel, but reports RESULT_OK.
		monthButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MixpanelProvider.getAndroid().trackEvent(
						"upgrade_unsubscribe_continue", "Plan",
						subPlan.getId());
				Fragment fragment = getTargetFragment();
				fragment.onActivityResult(getTargetRequestCode(),
						Activity.RESULT_OK, data);
				dismiss();
			}
		});

		return rootView;
	}

}
