/*
 * A bottom-bar, medium-precedence informational alert that is active whenever the current
 * connection would not permit auto-upload. isActive recomputes this on every call from the live
 * connectivity state and two sync settings. Its related broadcasts include the platform's
 * connectivity-change action and two app sync broadcasts. It never reports being in progress or
 * completed.
 */
package com.brivelin.alert.impl;

import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.alert.AlertType;
import com.brivelin.base.Connectivity;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;

import java.util.Arrays;
import java.util.List;

/**
 * This Alert is shown when the current network does not allow uploading under the auto-upload settings.
 */
public class NoNetworkAlert extends InformationalAlert {
	private static final String ID = "no_network_alert";
	private static final long serialVersionUID = 1L;

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public boolean isActive() {
        // A fresh Connectivity snapshot is taken on each call, so the result follows the network
        // at the time of the check.
        BriveLinApplication app = BriveLinApplication.getInstance();
        Connectivity connectivity = Connectivity.getConnectivity(app);
        boolean active = false;
        boolean autoUpload;
        boolean wifi = connectivity.isWifi();
        // With the WiFi-only setting, only WiFi permits upload. Otherwise, a mobile connection
        // permits upload unless it is roaming, and WiFi or the roaming setting overrides the
        // roaming case. Any other connection falls back to WiFi. Example: mobile, roaming, no WiFi
        // and the roaming setting off gives autoUpload false, so the alert is active.
        if (BriveLinCentral.isSyncOnlyOnWiFi()) {
            autoUpload = wifi;
        } else {
            autoUpload = connectivity.isMobile() ? (!connectivity.isRoaming() || wifi || BriveLinCentral.getAutoUploadAlsoWhenRoaming()) : wifi;
        }
        if (!autoUpload) {
            active = true;
        }
		return active;
	}
	
	@Override
	public boolean isInProgress() {
		return false;
	}
	
	@Override
	public boolean isCompleted() {
		return false;
	}

	@Override
	public List<IntentFilter> getRelatedBroadcasts() {
		return Arrays.asList(new IntentFilter("com.brivelin.android.SYNC_ISSUE"), new IntentFilter("com.brivelin.android.UPLOAD_INFO"), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public AlertType getAlertType() {
		return AlertType.BOTTOM_BAR;
	}

	@Override
	public AlertPrecedence getPrecedence() {
		return AlertPrecedence.MEDIUM;
	}

	@Override
	public String getMainText(Resources resources) {
		return resources.getString(R.string.alert_no_wifi_network_text);
	}

	@Override
	public boolean isStatic() {
		return true;
	}
}
