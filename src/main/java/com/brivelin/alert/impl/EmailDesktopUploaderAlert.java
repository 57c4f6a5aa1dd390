/*
 * Top-bar alert that offers users with no desktop device an e-mail about the desktop uploader, on
 * odd-numbered days counted from account activation. Its action asks the REST client to send the
 * e-mail. On success the result is handled on the calling activity's UI thread, which tracks a
 * Mixpanel event and shows a confirmation toast. On failure it logs the error and shows a failure
 * toast. The activity passed to getAction stays referenced by the callbacks until the request
 * answers.
 */
package com.brivelin.alert.impl;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.brivelin.alert.AlertPrecedence;
import com.brivelin.alert.AlertType;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.Device;
import com.brivelin.model.Skeleton;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This alert is used to offer the user an e-mail from BriveLin with information about the desktop uploader.
 */
class EmailDesktopUploaderAlert extends ActionAlert {

    private static final long serialVersionUID = 1L;

    private static final String ID = "email_desktop";

    private static final String TAG = EmailDesktopUploaderAlert.class.getSimpleName();

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isActive() {
        // Shown on odd days since account activation to users without a desktop device; never shown without a
        // skeleton.

        boolean active = false;
        Skeleton skeleton = BriveLinCentral.getData();
        if (skeleton != null) {

            // Counts whole elapsed days with truncation, since 86400000 ms is one day; for
            // example, 36 hours after activation gives 1. The subtraction is only meaningful if
            // accountActivated uses epoch milliseconds like currentTimeMillis.
            long daysSoFar = (System.currentTimeMillis() - skeleton.user.accountActivated) / 86400000L;

            boolean hasTheDesktopUploader = false;
            List<Device> devices = BriveLinCentral.getData().user.devices;
            // The loop does not stop at a match; one desktop device anywhere in the list is
            // enough.
            for (Device device : devices) {
                // Calling equals on the literal makes a null deviceType simply fail the match.
                if ("desktop".equals(device.deviceType)) {
                    hasTheDesktopUploader = true;
                }
            }

            // Day 3 counts as odd and day 4 does not. A negative daysSoFar gives a remainder of -1
            // in Java, so it never counts as odd.
            boolean oddDay = (daysSoFar % 2 == 1);
            active = oddDay && !hasTheDesktopUploader;

            // Logs the decision together with both of its inputs at verbose level.
            Log.v(TAG, new StringBuilder("Alert for the desktop uploader is")
                .append(active ? " " : " not ").append("active: ")
                .append("has the desktop uploader already: ").append(hasTheDesktopUploader).append("; ")
                .append("it is an odd day: ").append(oddDay).append(" (days so far: ").append(daysSoFar).append(")")
                .toString());

        }

        return active;
    }

    @Override
    public List<IntentFilter> getRelatedBroadcasts() {
        // No broadcasts are listed; activeness instead depends on the day count and the device
        // list.
        return Collections.emptyList();
    }

    @Override
    public AlertType getAlertType() {
        return AlertType.TOP_BAR;
    }

    @Override
    public AlertPrecedence getPrecedence() {
        return AlertPrecedence.MEDIUM;
    }

    @Override
    public Runnable getAction(final Activity callingActivity) {
        return new Runnable() {

            @Override
            public void run() {
                // Makes the call in the background

                BriveLinRestClient.emailAboutDesktopUploader(new BackendResponseHandler() {

                    @Override
                    public void onSuccess(JsonElement value) {
                        // The toast and the tracking are posted to the UI thread, where toasts
                        // must be shown.
                        callingActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // Mixpanel event tracking
                                Map<String, Object> properties = new HashMap<String, Object>();
                                // Records this alert's id as the source of the e-mail request.
                                properties.put("email_desktop_uploader_from", getId());
                                MixpanelProvider.getAndroid(callingActivity).trackEvent("email_desktop_uploader", properties);

                                Toast.makeText(callingActivity, R.string.firsttime_uploader_email_ok, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(final Throwable e) {
                        callingActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Passes the throwable to the log so its stack trace appears
                                // alongside the message.
                                Log.e(TAG, "The e-mail failed to get sent", e);
                                Toast.makeText(callingActivity, R.string.firsttime_uploader_email_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        };
    }

    @Override
    public String getMainText(Resources resources) {
        return resources.getString(R.string.alert_email_desktop_main_text);
    }

    @Override
    public String getActionText(Resources resources) {
        return resources.getString(R.string.alert_email_desktop_action_text);
    }

    @Override
    public boolean isStatic() {
        // Returns true, unlike the capacity, countdown and coupon alerts, which return false.
        return true;
    }

}
