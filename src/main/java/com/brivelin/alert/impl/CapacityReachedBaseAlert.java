package com.brivelin.alert.impl;

import com.brivelin.alert.AlertType;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Skeleton;

/**
 * <p>Base superclass for alerts based on how much capacity in the user's storage is left until it is filled up.</p>
 */
abstract class CapacityReachedBaseAlert extends GoToPlansAlert {

    private static final long serialVersionUID = 1L;

    @Override
    public final AlertType getAlertType() {
        return AlertType.TOP_BAR;
    }

    /**
     * Returns items used as a percent of the plan limit; 0 when no data exists or the plan is
     * unlimited.
     */
    protected final float percentageReached() {
        float percentage = 0;

        Skeleton data = BriveLinCentral.getData();
        if (null != data) {
            long current = data.storage.getTotalItems();

            int max = BriveLinCentral.getInstance().getCurrentSubscriptionPlan().getItemLimit();

            // -1 means the plan has no item limit
            if (max != -1) {
                // Any other non-positive limit counts as full
                if (max <= 0) {
                    percentage = 100;
                } else {
                    // Float division avoids integer truncation, for example 450 items of a 500
                    // limit gives 90.0.
                    percentage = current * 100.0f / max;
                }
            }
        }

        return percentage;
    }

    @Override
    public boolean isStatic() {
        // It should vary depending on how much has been synced.
        return false;
    }

}
