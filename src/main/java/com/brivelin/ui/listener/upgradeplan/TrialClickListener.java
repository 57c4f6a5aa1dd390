/*
 * Logs an upgrade_subscribe_click event with plan "trial", then calls
 * UiUtils.switchToTrialAndShowDialog with the fragment's activity. The fragment is held weakly.
 * The first callback tells it its plan changed and clears the reference, so later clicks only log
 * the event; the second callback is empty.
 */
package com.brivelin.ui.listener.upgradeplan;

import android.view.View;

import com.brivelin.ui.UiUtils;
import com.brivelin.ui.UpgradePlanFragment;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.lang.ref.WeakReference;

public final class TrialClickListener implements View.OnClickListener {

    private final WeakReference<UpgradePlanFragment> fragmentRef;

    public TrialClickListener(UpgradePlanFragment fragment) {
        this.fragmentRef = new WeakReference<UpgradePlanFragment>(fragment);
    }

    @Override
    public void onClick(View v) {

        MixpanelProvider.getAndroid().trackEvent("upgrade_subscribe_click",
                "Plan", "trial");

        UpgradePlanFragment fragment = fragmentRef.get();
        if(fragment != null) {
            UiUtils.switchToTrialAndShowDialog(fragment.getActivity(), new Runnable() {
                @Override
                public void run() {
                    UpgradePlanFragment fragment = fragmentRef.get();
                    if(fragment != null) {
                        fragment.onSubscriptionPlanChanged();
                        fragmentRef.clear();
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
