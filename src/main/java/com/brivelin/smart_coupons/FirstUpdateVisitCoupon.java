/*
 * Coupon that opens a 6-hour discount window after the first recorded update visit, under the same
 * name as Coupon15.
 */
package com.brivelin.smart_coupons;

import com.brivelin.base.BriveLinCentral;

public class FirstUpdateVisitCoupon extends BaseCoupon {
    @Override
    public int getDiscount() {
        return 15;
    }

    @Override
    public String couponName() {
        return "COUPON15";
    }

    @Override
    protected String removeTimestampPrefName() {
        return "coupon_first_visit_remove_timestamp";
    }

    @Override
    protected void activateCouponIfNeeded() {
        long removeTimestamp = BriveLinCentral.getLong(removeTimestampPrefName(), -1);
        long cpTimestampLastVisit = BriveLinCentral.getLong("last_update_visit_timestamp", 0);
        // Example: a last visit at T gives a removal time of T+6h (21,600,000 ms later); once
        // written, it is not moved by later visits.
        if (removeTimestamp == -1 && cpTimestampLastVisit > 0) {
            BriveLinCentral.putLong(removeTimestampPrefName(), cpTimestampLastVisit + 6 * 60 * 60 * 1000);
        }
    }
}
