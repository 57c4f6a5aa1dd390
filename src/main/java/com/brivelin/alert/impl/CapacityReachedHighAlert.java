/*
 * Top-bar upgrade alert that is active once the synced item count reaches the plan's item limit.
 * It lists a sync broadcast after which that state may change.
 */
package com.brivelin.alert.impl;

import android.content.IntentFilter;
import android.content.res.Resources;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.lib.R;

import java.util.Arrays;
import java.util.List;

/**
 * The highest pitch, indicating that the user won't be able to sync more pictures.
 */
class CapacityReachedHighAlert extends CapacityReachedBaseAlert {

    private static final long serialVersionUID = 1L;

    private static final String ID = "free_100_per_cent";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isActive() {
        // Active at 100 or more. For example, 1,000 items on a 1,000 limit gives exactly 100, and
        // a non-positive limit other than -1 also yields 100. No data or an unlimited plan gives
        // 0, so neither case triggers it.
        return percentageReached() >= 100.0;
    }

    @Override
    public List<IntentFilter> getRelatedBroadcasts() {
        // A new fully synced item can raise the count, so this broadcast marks when activeness may
        // change.
        return Arrays.asList(
                new IntentFilter("com.brivelin.android.NEW_FULLY_SYNCED")
        );
    }

    @Override
    public AlertPrecedence getPrecedence() {
        return AlertPrecedence.HIGH;
    }

    @Override
    public String getMainText(Resources resources) {
        return resources.getString(R.string.alert_capacity_free_100_percent_main_text);
    }

    @Override
    public String getActionText(Resources resources) {
        return resources.getString(R.string.alert_button_upgrade_now);
    }

}
