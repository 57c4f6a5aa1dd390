package com.brivelin.alert.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import com.brivelin.ui.UpgradePlanActivity;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.Collections;
import java.util.List;

/**
 * Factors out the logic for going to the membership plans screen so that it can be re-used for all different messages which are sent to the user for upgrading
 * his account.
 */
abstract class GoToPlansAlert extends ActionAlert {

    private static final long serialVersionUID = 1L;

    @Override
    public List<IntentFilter> getRelatedBroadcasts() {
        return Collections.emptyList();
    }

    /**
     * Opens the upgrade plans screen after logging which alert it came from.
     */
    @Override
    public Runnable getAction(final Activity callingActivity) {
        return new Runnable() {

            @Override
            public void run() {

                // Mixpanel event tracking
                MixpanelProvider.getAndroid().trackEvent("upgrade_plans_open", "ComesFrom", getId());

                // Moves to the relevant activity
                callingActivity.startActivity(new Intent(callingActivity, UpgradePlanActivity.class));

            }
        };
    }

}
