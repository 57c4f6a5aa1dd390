/*
 * Logs an upgrade_subscribe_click analytics event with the plan id, then shows a fixed
 * informational dialog with an OK button. The dialog texts are read when the listener is built, so
 * the fragment must be attached at that point. The fragment is held weakly, and once it is gone a
 * click only logs the event.
 */
package com.brivelin.ui.listener.upgradeplan;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brivelin.lib.R;
import com.brivelin.ui.UiUtils;
import com.brivelin.ui.UpgradePlanFragment;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.lang.ref.WeakReference;

public class AirtelAfterTrialClickListener implements View.OnClickListener {

    private final WeakReference<UpgradePlanFragment> fragmentRef;
    private final String dialogTitle;
    private final String dialogMessage;
    private String planId;

    public AirtelAfterTrialClickListener(UpgradePlanFragment upgradePlanFragment, String planId) {
        this.fragmentRef = new WeakReference<UpgradePlanFragment>(upgradePlanFragment);
        this.dialogTitle = upgradePlanFragment.getString(R.string.already_airtel_trial_dialog_title);
        this.dialogMessage = upgradePlanFragment.getString(R.string.already_airtel_trial_dialog_body);
        this.planId = planId;
    }

    @Override
    public void onClick(View v) {

        MixpanelProvider.getAndroid().trackEvent("upgrade_subscribe_click",
                "Plan", planId);

        UpgradePlanFragment upgradePlanFragment = fragmentRef.get();
        if (upgradePlanFragment != null) {
            FragmentActivity activity = upgradePlanFragment.getActivity();
            UiUtils.presentDialog(activity, dialogTitle, dialogMessage,
                    R.string.ui_ok_button);
        }
    }
}
