/*
 * High-precedence upgrade alert for 80% up to, but not including, 100% of the plan's item limit.
 */
package com.brivelin.alert.impl;

import android.content.res.Resources;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;

/**
 * The higher pitch, given at 80%.
 */
class CapacityReachedMediumAlert extends CapacityReachedBaseAlert {

    private static final long serialVersionUID = 1L;

    private static final String ID = "free_80_per_cent";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isActive() {
        float percentage = percentageReached();
        // Hands over to CapacityReachedHighAlert at exactly 100, so the low, medium and high bands
        // never overlap for one percentage.
        return percentage >= 80.0 && percentage < 100.0;
    }

    @Override
    public AlertPrecedence getPrecedence() {
        return AlertPrecedence.HIGH;
    }

    @Override
    public String getMainText(Resources resources) {
        // Unlike the low alert, this text is filled with the plan's item limit, not the
        // percentage.
        int max = BriveLinCentral.getInstance().getCurrentSubscriptionPlan().getItemLimit();
        return resources.getString(R.string.alert_capacity_free_80_percent_main_text, max);
    }

    @Override
    public String getActionText(Resources resources) {
        return resources.getString(R.string.alert_button_go_pro);
    }

}
