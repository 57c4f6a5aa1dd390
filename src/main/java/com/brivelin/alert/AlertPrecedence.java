/*
 * Priority levels of an alert, each bound to the drawable resource used as that alert's
 * background.
 */
package com.brivelin.alert;

import com.brivelin.lib.R;

public enum AlertPrecedence {
    LOW(R.drawable.alert_low_priority_background),
    MEDIUM(R.drawable.alert_medium_priority_background),
    HIGH(R.drawable.alert_high_priority_background)
    ;

    private int backgroundId;

    AlertPrecedence(int backgroundId) {
        this.backgroundId = backgroundId;
    }

    public int getBackgroundId() {
        return backgroundId;
    }
}
