/*
 * Lets the user type a coupon code and redeem it with the backend. A click shows the host's
 * progress dialog and sends the text. The response handler hides the dialog and branches on the
 * JSON boolean reply. A true reply refreshes the user, tracks an event and shows a success dialog
 * whose button finishes the activity. A false reply or a call failure tracks a failure event, with
 * remoteCallFailed telling them apart, and shows an error dialog if the fragment is still
 * attached.
 */
package com.brivelin.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.gson.JsonElement;
import com.brivelin.lib.R;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.utils.mixpanel.MixpanelProvider;

public class RedeemCouponFragment extends SherlockFragment {

    private static final String TAG = RedeemCouponFragment.class.getSimpleName();

    private View mRootView;
    private EditText couponCodeEditText;
    private Button redeemButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The centred action bar title is set here, so it is rewritten each time the view is
        // created.
        mRootView = inflater.inflate(R.layout.fragment_redeem_coupon, null);

        SherlockFragmentActivity sherlockActivity = getSherlockActivity();
        ActionBar supportActionBar = sherlockActivity.getSupportActionBar();
        supportActionBar.setCustomView(R.layout.actionbar_title_center);

        PFTextView titleText = (PFTextView) supportActionBar.getCustomView().findViewById(R.id.action_title_text);
        titleText.setText(getString(R.string.settings_redeem_coupon));

        couponCodeEditText = (EditText) mRootView.findViewById(R.id.coupon_code);

        redeemButton = (Button) mRootView.findViewById(R.id.redeem_coupon_button);
        redeemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The host is cast to ProgressDialogEnabled, so an activity hosting this fragment
                // must implement it or the click throws ClassCastException.
                final ProgressDialogEnabled baseActivity = (ProgressDialogEnabled) getActivity();
                final Activity hostActivity = getActivity();
                baseActivity.showProgressDialog();

                // The text is sent exactly as typed.
                final String couponCode = couponCodeEditText.getText().toString();
                BriveLinRestClient.redeemCoupon(couponCode, new BackendResponseHandler() {

                    @Override
                    public void onSuccess(final JsonElement response) {
                        // The backend answers with a JSON boolean; UI work is moved to the main
                        // thread through the host captured at click time, since getActivity() is
                        // null if the fragment was detached before the reply.
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                baseActivity.hideProgressDialog();

                                // Success is decided only by the reply converted to a boolean by
                                // Gson.
                                boolean couponSucceeded = response.getAsBoolean();

                                if (couponSucceeded) {
                                    Log.i(TAG, "Successfully applied the coupon " + couponCode);

                                    // Asks the backend for the updated user after a successful
                                    // redemption.
                                    BriveLinRestClient.updateUser();

                                    MixpanelProvider.getAndroid().trackEvent(
                                            "redeem_coupon_success", "couponCode", couponCode);

                                    // The activity is read again because the fragment may have
                                    // been detached while the request ran. The dialog button
                                    // finishes whichever activity hosts the fragment when tapped.
                                    if (getActivity() != null) {
                                        UiUtils.presentDialog(getActivity(),
                                            R.string.settings_redeem_coupon_success_title, R.string.settings_redeem_coupon_success_body,
                                            R.string.ui_continue_button, new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    getActivity().finish();
                                                }
                                            });
                                    }

                                } else {
                                    Log.w(TAG, "Failed to apply the coupon " + couponCode);

                                    MixpanelProvider.getAndroid().trackEvent(
                                            "redeem_coupon_failed", "couponCode", couponCode,
                                            "remoteCallFailed", Boolean.valueOf(false));
                                    showCouponFailedDialog();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // The progress dialog is hidden before the failure is logged and the error
                        // dialog appears.
                        baseActivity.hideProgressDialog();

                        Log.e(TAG, "Failed to apply the coupon " + couponCode, e);

                        // remoteCallFailed is true here and false for a reply of false, which
                        // separates the two failure kinds in analytics.
                        MixpanelProvider.getAndroid().trackEvent(
                                "redeem_coupon_failed", "couponCode", couponCode,
                                "remoteCallFailed", Boolean.valueOf(true));
                        showCouponFailedDialog();

                    }

                    // Shows nothing when the fragment is no longer attached to an activity.
                    private void showCouponFailedDialog() {
                        if (getActivity() == null) {
                            return;
                        }

                        UiUtils.presentDialog(getActivity(),
                                R.string.ui_dialog_error,
                                R.string.settings_redeem_coupon_failed_body,
                                R.string.login_alert_continue);
                    }
                });

            }
        });

        return mRootView;
    }

}
