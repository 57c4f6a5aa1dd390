/*
 * Medium-precedence upgrade alert for the band from half the plan's item limit up to, but not
 * including, 80%.
 */
package com.brivelin.alert.impl;

import android.content.res.Resources;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.lib.R;

/**
 * The lowest pitch, given at 50%.
 */
class CapacityReachedLowAlert extends CapacityReachedBaseAlert {

    private static final long serialVersionUID = 1L;

    private static final String ID = "free_50_per_cent";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isActive() {
        float percentage = percentageReached();
        // The lower bound is inclusive and the upper bound exclusive, so this band hands over
        // cleanly: on a 1,000 limit, 400 items (40%) is inactive, 500 (50%) is active and 800
        // (80%) belongs to CapacityReachedMediumAlert.
        return percentage >= 50.0 && percentage < 80.0;
    }

    @Override
    public AlertPrecedence getPrecedence() {
        return AlertPrecedence.MEDIUM;
    }

    @Override
    public String getMainText(Resources resources) {
        // The cast truncates rather than rounds, so 79.9% is shown as 79.
        int percentage = (int) percentageReached();
        return resources.getString(R.string.alert_capacity_free_50_percent_main_text, percentage);
    }

    @Override
    public String getActionText(Resources resources) {
        return resources.getString(R.string.alert_button_upgrade);
    }

}
