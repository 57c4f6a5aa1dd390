/*
 * Common base for the sync progress alerts. It fixes them as in progress, bottom-bar and tied to
 * the upload-info broadcast, and leaves the activity check and text to ScanProgressAlert,
 * SyncProgressAlert and SyncStatusAlert.
 */
package com.brivelin.alert.impl;

import android.content.IntentFilter;

import com.brivelin.alert.AlertType;

import java.util.Arrays;
import java.util.List;

public abstract class SyncAlert extends InformationalAlert {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean isInProgress() {
		return true;
	}
	
	@Override
	public List<IntentFilter> getRelatedBroadcasts() {
		return Arrays.asList(new IntentFilter("com.brivelin.android.UPLOAD_INFO"));
	}
	
	@Override
	public AlertType getAlertType() {
		return AlertType.BOTTOM_BAR;
	}
}
