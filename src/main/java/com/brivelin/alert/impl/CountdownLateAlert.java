/*
 * High-precedence trial reminder for the final days while at least one day remains.
 */
package com.brivelin.alert.impl;

import android.content.res.Resources;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;

/**
 * The last five days.
 */
class CountdownLateAlert extends CountdownBaseAlert {

    private static final long serialVersionUID = 1L;

    private static final String ID = "trial_countdown_late_days";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isActive() {
        // Covers 1 to 5 days left: 5 falls here, 6 belongs to CountdownEarlyAlert, and 0 belongs
        // to CountdownLastDayAlert.
        return super.isActive()
                && BriveLinCentral.getInstance().getDaysLeft() <= 5
                && BriveLinCentral.getInstance().getDaysLeft() > 0;
    }

    @Override
    public AlertPrecedence getPrecedence() {
        // Raised above the early reminder's LOW, to the same level as the last-day alert.
        return AlertPrecedence.HIGH;
    }

    @Override
    public String getMainText(Resources resources) {
        BriveLinCentral central = BriveLinCentral.getInstance();
        return resources.getString(R.string.alert_countdown_late_days_main_text, central.getDaysLeft());
    }

    @Override
    public String getActionText(Resources resources) {
        return resources.getString(R.string.alert_button_go_pro);
    }

}
