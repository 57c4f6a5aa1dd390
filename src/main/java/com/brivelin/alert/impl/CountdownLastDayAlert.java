/*
 * High-precedence reminder for the last day of a trial, following the five-day late countdown.
 */
package com.brivelin.alert.impl;

import android.content.res.Resources;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;

/**
 * Last day of the trial.
 */
class CountdownLastDayAlert extends CountdownBaseAlert {

    private static final long serialVersionUID = 1L;

    private static final String ID = "trial_countdown_last_day";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public AlertPrecedence getPrecedence() {
        return AlertPrecedence.HIGH;
    }

    @Override
    public boolean isActive() {
        // Combined with the inherited requirement of at least 0 days left, this is active once
        // CountdownLateAlert's range ends at 1 day.
        return super.isActive() && (BriveLinCentral.getInstance().getDaysLeft() == 0 || BriveLinCentral.getInstance().getDaysLeft() == -1);
    }

    @Override
    public String getMainText(Resources resources) {
        BriveLinCentral central = BriveLinCentral.getInstance();
        // The current day count is passed to the format string.
        return resources.getString(R.string.alert_countdown_last_day_main_text, central.getDaysLeft());
    }

    @Override
    public String getActionText(Resources resources) {
        return resources.getString(R.string.alert_button_upgrade_now);
    }

}
