/*
 * Narrows the inherited trial alert to users who belong to the Airtel partnership, and gives it
 * its own id and texts.
 */
package com.brivelin.alert.impl;

import android.content.res.Resources;

import com.brivelin.lib.R;
import com.brivelin.utils.Partnerships;

public class AirtelTryForFreeAlert extends TryForFreeBaseAlert {

    private static final long serialVersionUID = 1L;

    /**
     * AlertProvider indexes alerts under this key, so it must differ from every other alert id.
     */
    private static final String ID = "airtel_premium_trial";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isActive() {
        boolean isIndian = Partnerships.belongsToPartner(Partnerships.Partner.AIRTEL);
        // The partner check comes first, so && consults super.isActive() only for partner users.
        return isIndian && super.isActive();
    }

    @Override
    public String getMainText(Resources resources) {
        return resources.getString(R.string.alert_airtel_start_premium_trial_main_text);
    }

    @Override
    public String getActionText(Resources resources) {
        return resources.getString(R.string.alert_airtel_start_premium_trial_action_text);
    }

}
