package com.brivelin.smart_coupons;

import com.brivelin.base.BriveLinCentral;

public abstract class BaseCoupon {
    /**
     * Never active without loaded data, for premium users, or for users whose provider is not
     * Google Play. Otherwise the subclass may first store a removal time, and the coupon is active
     * only until that time passes.
     */
    public boolean isActive(){
        if (BriveLinCentral.getData() == null || BriveLinCentral.getInstance().isPremiumUser() ||
                !BriveLinCentral.getInstance().isGooglePlayProvider())
            return false;
        activateCouponIfNeeded();
        long removeTimestamp = BriveLinCentral.getLong(removeTimestampPrefName(), -1);
        // A stored value of -1 is always in the past, so a coupon that was never activated reads
        // as inactive.
        return removeTimestamp - System.currentTimeMillis() > 0;
    }

    /**
     * timestamp of discount deactivation. if == -1 then no discount has been activated
     * @return pref shared name with timestamp
     */
    protected abstract String removeTimestampPrefName();

    protected abstract void activateCouponIfNeeded();
    public abstract int getDiscount();
    public abstract String couponName();
}
