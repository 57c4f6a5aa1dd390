/*
 * Starts a trial from a plan button. Each click logs an upgrade_subscribe_click event with the
 * plan id, builds a dialog and hands it to UiUtils.switchToTrialAndShowDialog with two callbacks.
 * The first callback tells the fragment its plan changed and clears the weak reference, so later
 * callbacks and clicks reach no fragment; the second callback is empty.
 */
package com.brivelin.ui.listener.upgradeplan;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brivelin.lib.R;
import com.brivelin.ui.UiUtils;
import com.brivelin.ui.UpgradePlanFragment;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.lang.ref.WeakReference;

public class AirtelTrialClickListener implements View.OnClickListener {

    private final WeakReference<UpgradePlanFragment> fragmentRef;
    private final String dialogCaption;
    private final String dialogMessage;
    private final String planId;

    public AirtelTrialClickListener(UpgradePlanFragment upgradePlanFragment, String planId, String planName) {
        // Passing a null caption and message makes the private constructor fall back to the
        // default title and to a body formatted with planName.
        this(upgradePlanFragment, planId, planName, null, null);
    }

    private AirtelTrialClickListener(UpgradePlanFragment upgradePlanFragment, String planId, String planName, String dialogCaption, String dialogMessage) {
        this.fragmentRef = new WeakReference<UpgradePlanFragment>(upgradePlanFragment);
        this.planId = planId;
        // The fragment must be attached here, since the defaults come from its string resources.
        if (dialogCaption == null) {
            dialogCaption = upgradePlanFragment.getString(R.string.start_airtel_trial_success_dialog_title);
        }
        if (dialogMessage == null) {
            dialogMessage = upgradePlanFragment.getString(R.string.start_airtel_trial_success_dialog_body, planName);
        }
        this.dialogCaption = dialogCaption;
        this.dialogMessage = dialogMessage;
    }

    @Override
    public void onClick(View v) {

        MixpanelProvider.getAndroid().trackEvent("upgrade_subscribe_click",
                "Plan", planId);

        UpgradePlanFragment upgradePlanFragment = fragmentRef.get();
        if (upgradePlanFragment != null) {
            FragmentActivity activity = upgradePlanFragment.getActivity();
            Dialog dialog = UiUtils.createDialog(activity, dialogCaption, dialogMessage);
            UiUtils.switchToTrialAndShowDialog(activity, dialog, new Runnable() {
                @Override
                public void run() {
                    UpgradePlanFragment upgradePlanFragment = AirtelTrialClickListener.this.fragmentRef.get();
                    if (upgradePlanFragment != null) {
                        upgradePlanFragment.onSubscriptionPlanChanged();
                        // After this, a click only logs the event, because the fragment lookup
                        // returns null.
                        AirtelTrialClickListener.this.fragmentRef.clear();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }
}
