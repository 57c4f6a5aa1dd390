/*
 * Opens a confirmation dialog for unsubscribing from a plan, keyed by a fixed fragment tag. Any
 * dialog already under that tag is removed in the same transaction, so repeated clicks leave a
 * single dialog, and the transaction joins the back stack. The analytics event with the plan id is
 * logged before the dialog is shown, and if the fragment has been collected the click does
 * nothing.
 */
package com.brivelin.ui.listener.upgradeplan;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.brivelin.model.SubscriptionPlan;
import com.brivelin.ui.ConfirmOperationWithSubscriptionDialog;
import com.brivelin.ui.UpgradePlanFragment;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.lang.ref.WeakReference;

public final class UnsubscribeClickListener implements View.OnClickListener {

    private static final String CONFIRM_UNSUBSCRIPTION = "confirm_unsubscription";
    private final WeakReference<UpgradePlanFragment> fragmentRef;
    private final SubscriptionPlan subscriptionPlan;
    private final int unsubscribeDialogResultCode;

    public UnsubscribeClickListener(UpgradePlanFragment fragment, SubscriptionPlan subscriptionPlan, int unsubscribeDialogResultCode) {
        fragmentRef = new WeakReference<>(fragment);
        this.subscriptionPlan = subscriptionPlan;
        this.unsubscribeDialogResultCode = unsubscribeDialogResultCode;
    }

    @Override
    public void onClick(View v) {
        UpgradePlanFragment upgradePlanFragment = fragmentRef.get();
        if (upgradePlanFragment != null) {
            FragmentTransaction ft = upgradePlanFragment.getFragmentManager().beginTransaction();
            // The old dialog is looked up before the new one is added, so its removal and the new
            // dialog's addition share one transaction.
            Fragment prevDialog = upgradePlanFragment.getFragmentManager().findFragmentByTag(CONFIRM_UNSUBSCRIPTION);
            if (prevDialog != null) {
                ft.remove(prevDialog);
            }
            ft.addToBackStack(null);

            MixpanelProvider.getAndroid().trackEvent("upgrade_unsubscribe_click",
                    "Plan", subscriptionPlan.getId());

            ConfirmOperationWithSubscriptionDialog
                    .newInstance(subscriptionPlan, upgradePlanFragment, unsubscribeDialogResultCode)
                    .show(ft, CONFIRM_UNSUBSCRIPTION);

        }
    }
}
