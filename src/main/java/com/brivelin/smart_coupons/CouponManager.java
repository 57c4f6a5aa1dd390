/*
 * Keeps one locally chosen discount coupon in step with the backend. A lazily created singleton
 * registers itself for the coupon-event broadcast. At creation and on each such broadcast, it
 * evaluates the coupons and asks the backend to delete user-data coupons that are no longer
 * active. It then deletes a stale stored coupon name and/or redeems the active coupon. The chained
 * handlers store the redeemed name under "active_coupon_name", refresh the user, and broadcast a
 * coupon state change once collection finishes.
 */
package com.brivelin.smart_coupons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Coupon;
import com.brivelin.model.Skeleton;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.responsehandler.CollectUserDataResponseHandler;
import com.brivelin.utils.Alarms;
import com.brivelin.utils.Constants;
import com.brivelin.utils.Lists;
import com.brivelin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CouponManager extends BroadcastReceiver {
    private static CouponManager instance;

    /**
     * List order matters: the first active coupon wins, so Coupon15 takes precedence over
     * FirstUpdateVisitCoupon, and both carry the name COUPON15.
     */
    private ArrayList<BaseCoupon> coupons = Lists.newArrayList(new Coupon15(), new FirstUpdateVisitCoupon());
    private BaseCoupon activeCoupon;

    private CouponManager(){

    }

    /**
     * The first match is kept unless a later match is active. For example, with Coupon15 inactive
     * and FirstUpdateVisitCoupon active, a lookup of "coupon15" returns FirstUpdateVisitCoupon.
     * Returns null when nothing matches.
     */
    private BaseCoupon smartCouponByName(String name){
        BaseCoupon found = null;
        for(BaseCoupon couponToCheck: coupons){
            // Coupons may share a name: an active one of them stands for it.
            if(couponToCheck.couponName().equalsIgnoreCase(name) && (found == null || couponToCheck.isActive())){
                found = couponToCheck;
            }
        }
        return found;
    }

    public static CouponManager getInstance() {
        if (instance == null) {
            instance = new CouponManager();
            BriveLinApplication.getInstance().registerReceiver(instance, new IntentFilter("com.brivelin.android.BROADCAST_COUPON_EVENT_FIRED"));
            instance.checkCoupons();
        }
        return instance;
    }

    /**
     * isActive is false when no data is loaded and for premium or non-Google Play users, so for
     * them no coupon is chosen; calling it also lets each coupon write its removal timestamp.
     */
    private void checkCoupons() {
        ArrayList<BaseCoupon> activeCoupons = new ArrayList<>();
        for (BaseCoupon coupon : coupons) {
            if (coupon.isActive()) {
                activeCoupons.add(coupon);
            }
        }
        clearExpiredCouponFromData();
        prepareActiveCoupon(activeCoupons);
        updateActiveCoupon();
    }

    private void prepareActiveCoupon(ArrayList<BaseCoupon> activeCoupons){
        if (activeCoupons.size() > 0)
            activeCoupon = activeCoupons.get(0);
        else
            activeCoupon = null;
    }

    private void updateActiveCoupon(){
        String couponNameInPrefs = BriveLinCentral.getString("active_coupon_name", Constants.PREFS_ACTIVE_COUPON_NAME_DEFAULT);
        // A stored non-null name is deleted first when there is no active coupon or it names a
        // different one, and deleteCouponHandler then redeems the active one; a matching name is
        // redeemed again directly.
        if (couponNameInPrefs != null && (activeCoupon == null || !activeCoupon.couponName().equals(couponNameInPrefs))) {
            BriveLinRestClient.deleteCoupon(couponNameInPrefs, deleteCouponHandler);
        } else if(activeCoupon != null) {
            BriveLinRestClient.redeemCoupon(activeCoupon.couponName(), redeemCouponHandler);
        }
    }

    private void clearExpiredCouponFromData(){
        if (BriveLinCentral.isEmptyToken())
            return;
        List<Coupon> userCoupons = BriveLinCentral.getData().user.coupons;
        if (userCoupons != null)
            for(Coupon coupon: userCoupons){
                BaseCoupon smartCoupon = smartCouponByName(coupon.displayId);
                // Only names known to a local coupon are considered; backend coupons with other
                // names are left alone.
                if (smartCoupon != null && !smartCoupon.isActive()){
                    BriveLinRestClient.deleteCoupon(coupon.displayId, deleteCouponFromDataHandler);
                }
            }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        checkCoupons();
    }

    public BaseCoupon getActiveCoupon(){
        Skeleton data = BriveLinCentral.getData();
        // Returns the chosen coupon only once the user's backend coupons list it (names compared
        // ignoring case), so a coupon chosen but not yet redeemed yields null.
        if (activeCoupon == null || data == null || data.user.coupons == null)
            return null;
        for(Coupon couponFromCD : data.user.coupons) {
            if (couponFromCD.displayId != null &&
                    couponFromCD.displayId.equalsIgnoreCase(activeCoupon.couponName())) {
                return activeCoupon;
            }
        }
        return null;
    }

    private BackendResponseHandler deleteCouponFromDataHandler = new BackendResponseHandler() {
        @Override
        public void onSuccess(JsonElement jsonElement) {
            // Refreshes the user without userHandler, so no state-change broadcast follows this
            // cleanup.
            BriveLinRestClient.updateUser();
        }
    };

    private BackendResponseHandler deleteCouponHandler = new BackendResponseHandler() {
        @Override
        public void onSuccess(JsonElement jsonElement) {
            // Runs after a stale name was deleted: redeems the current coupon, or, when there is
            // none, resets the stored name and refreshes the user.
            if (activeCoupon != null) {
                BriveLinRestClient.redeemCoupon(activeCoupon.couponName(), redeemCouponHandler);
            } else {
                BriveLinCentral.putString("active_coupon_name", Constants.PREFS_ACTIVE_COUPON_NAME_DEFAULT);
                BriveLinRestClient.updateUser(userHandler);
            }
        }
    };

    private BackendResponseHandler redeemCouponHandler = new BackendResponseHandler() {
        @Override
        public void onSuccess(JsonElement jsonElement) {
            Gson gson = new Gson();
            // The backend answers with a JSON boolean; false takes the same path as a failed
            // request.
            Boolean isRedeemed = gson.fromJson(jsonElement, Boolean.class);
            if (isRedeemed){
                BriveLinCentral.putString("active_coupon_name",
                        activeCoupon == null ? Constants.PREFS_ACTIVE_COUPON_NAME_DEFAULT : activeCoupon.couponName());
                // Passes the coupon's removal timestamp to the alarm helper so a check can be
                // scheduled for when the coupon lapses.
                Alarms.scheduleCouponCheck(BriveLinApplication.getInstance(), BriveLinCentral.getLong(activeCoupon.removeTimestampPrefName(), -1));
                BriveLinRestClient.updateUser(userHandler);
            } else {
                onFailure(new Throwable("Failed to set coupon."));
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // A failure forgets the chosen coupon and the stored name, then still refreshes the
            // user so the state-change broadcast is sent.
            activeCoupon = null;
            BriveLinCentral.putString("active_coupon_name", Constants.PREFS_ACTIVE_COUPON_NAME_DEFAULT);
            BriveLinRestClient.updateUser(userHandler);
        }
    };

    private CollectUserDataResponseHandler userHandler = new CollectUserDataResponseHandler() {
        @Override
        protected void onDoneCollecting() {
            Utils.sendBroadcast(BriveLinApplication.getInstance(), "com.brivelin.android.BROADCAST_COUPON_STATE_CHANGED");
            super.onDoneCollecting();
        }
    };
}
