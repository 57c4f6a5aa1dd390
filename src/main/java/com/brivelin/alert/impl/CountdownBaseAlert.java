package com.brivelin.alert.impl;

import com.brivelin.alert.AlertType;
import com.brivelin.base.BriveLinCentral;

/**
 * Adds the special logic required for alerts which are base on when the user's trial expires.
 */
abstract class CountdownBaseAlert extends GoToPlansAlert {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean isActive() {
        // Only trial users with zero or more days left.
        return BriveLinCentral.getInstance().isTrialUser() &&
                BriveLinCentral.getInstance().getDaysLeft() >= 0;
    }

    @Override
    public final AlertType getAlertType() {
        return AlertType.TOP_BAR;
    }

    @Override
    public boolean isStatic() {
        // Varies over time as the user's trial gets closer to its expiration date.
        return false;
    }

}
