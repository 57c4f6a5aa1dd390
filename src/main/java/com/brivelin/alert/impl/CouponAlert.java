/*
 * Top-bar upgrade alert shown while CouponManager reports an active coupon, with that coupon's
 * discount in its text. isActive stores the discount in a field that getMainText later reads.
 * isActive must therefore run before the text is built, or the text shows the previous value.
 */
package com.brivelin.alert.impl;

import android.content.IntentFilter;
import android.content.res.Resources;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.alert.AlertType;
import com.brivelin.lib.R;
import com.brivelin.smart_coupons.BaseCoupon;
import com.brivelin.smart_coupons.CouponManager;

import java.util.Arrays;
import java.util.List;

public class CouponAlert extends GoToPlansAlert {

    private static final String ID = "coupon_active";

    private static final long serialVersionUID = -3930526947355341894L;

    /**
     * Set only by isActive and 0 until then; it is not transient, so it is serialized with the
     * alert.
     */
    private int discount;

    @Override
    public List<IntentFilter> getRelatedBroadcasts() {
        // A coupon state change is the event after which this alert's activeness may change.
        return Arrays.asList(
                new IntentFilter("com.brivelin.android.BROADCAST_COUPON_STATE_CHANGED")
        );
    }

    @Override
    public AlertType getAlertType() {
        return AlertType.TOP_BAR;
    }

    @Override
    public AlertPrecedence getPrecedence() {
        return AlertPrecedence.HIGH;
    }

    @Override
    public boolean isStatic() {
        return false;
    }

    @Override
    public boolean isActive() {
        BaseCoupon coupon = CouponManager.getInstance().getActiveCoupon();
        // Reset to 0 when there is no coupon, so a discount from an earlier coupon is not kept.
        this.discount = (null != coupon ? coupon.getDiscount() : 0);

        return (null != coupon);
    }

    @Override
    public String getMainText(Resources resources) {
        // Formats the resource string with String.format in the default locale, using the cached
        // discount.
        return String.format(resources.getString(R.string.alert_coupon_main_text), discount);
    }

    @Override
    public String getActionText(Resources resources) {
        return resources.getString(R.string.alert_button_upgrade_now);
    }

    @Override
    public String getId() {
        return ID;
    }
}
