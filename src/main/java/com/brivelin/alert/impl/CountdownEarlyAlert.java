/*
 * Low-precedence trial reminder for the early part of a trial, shown while more than five days
 * remain.
 */
package com.brivelin.alert.impl;

import android.content.res.Resources;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;

/**
 * Daily remainder.
 */
class CountdownEarlyAlert extends CountdownBaseAlert {

    private static final long serialVersionUID = 1L;

    private static final String ID = "trial_countdown_early_days";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isActive() {
        // Active for 6 to 28 days left inclusive; CountdownLateAlert covers 1 to 5. With 29 or
        // more days left, neither reminder applies. getDaysLeft is called afresh for each bound.
        return super.isActive()
                && BriveLinCentral.getInstance().getDaysLeft() > 5
                && BriveLinCentral.getInstance().getDaysLeft() <= 28;
    }

    @Override
    public AlertPrecedence getPrecedence() {
        return AlertPrecedence.LOW;
    }

    @Override
    public String getMainText(Resources resources) {
        BriveLinCentral central = BriveLinCentral.getInstance();
        // The day count fills the string's format argument, for example 12 when twelve days are
        // left.
        return resources.getString(R.string.alert_countdown_early_days_main_text, central.getDaysLeft());
    }

    @Override
    public String getActionText(Resources resources) {
        return resources.getString(R.string.alert_button_go_pro);
    }

}
