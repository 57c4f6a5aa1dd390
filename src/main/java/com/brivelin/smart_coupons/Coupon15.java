/*
 * Coupon that opens a 6-hour discount window when the last two recorded update visits fall less
 * than 24 hours apart.
 */
package com.brivelin.smart_coupons;

import com.brivelin.base.BriveLinCentral;

public class Coupon15 extends BaseCoupon {

    private final long timestampBetweenVisits;

    public Coupon15(){
        // 24 hours in milliseconds, which is 86,400,000.
        timestampBetweenVisits = 24 * 60 * 60 * 1000;
    }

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
        return "coupon15_remove_timestamp";
    }

    @Override
    protected void activateCouponIfNeeded() {
        long removeTimestamp = BriveLinCentral.getLong(removeTimestampPrefName(), -1);
        
        long cpTimestampLastVisit = BriveLinCentral.getLong("last_update_visit_timestamp", 0);
        long cpTimestampPrevVisit = BriveLinCentral.getLong("next_to_last_update_visit_timestamp", -1);
        
        // Example: previous visit at T and last visit at T+10h; the gap is under 24h and the
        // previous timestamp is positive, so the removal time becomes T+16h. It is written only
        // while the stored value is still -1, so the window starts once.
        if (removeTimestamp == -1 &&
                cpTimestampLastVisit - cpTimestampPrevVisit < timestampBetweenVisits && cpTimestampPrevVisit > 0) {
            BriveLinCentral.putLong("coupon15_remove_timestamp", cpTimestampLastVisit + 6 * 60 * 60 * 1000);
        }


    }
}
