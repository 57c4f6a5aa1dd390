/*
 * A high-precedence bottom-bar alert that is active whenever gallery sync is switched off in the
 * central settings. It is neither in progress nor completed, and it returns an empty list of
 * related broadcasts.
 */
package com.brivelin.alert.impl;

import android.content.IntentFilter;
import android.content.res.Resources;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.alert.AlertType;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;

import java.util.Collections;
import java.util.List;

public class SyncGalleryAlert extends InformationalAlert {
	private static final long serialVersionUID = 3005759877670714697L;
	
	private static final String ID = "sync_gallery_denied";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public boolean isActive() {
		// Reads the setting on every call, so turning gallery sync on deactivates the alert at the
		// next check.
		return !BriveLinCentral.isGallerySync();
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
		// Collections.emptyList is immutable, so callers cannot add filters to the returned list.
		return Collections.emptyList();
	}

	@Override
	public AlertType getAlertType() {
		return AlertType.BOTTOM_BAR;
	}

	@Override
	public AlertPrecedence getPrecedence() {
		return AlertPrecedence.HIGH;
	}
	
	@Override
	public String getMainText(Resources resources) {
		return resources.getString(R.string.alert_sync_gallery_denied_text);
	}
	
	@Override
	public boolean isStatic() {
		return true;
	}
}
