/*
 * A low-precedence progress alert that is active while any scan service or the metadata upload
 * service is running. It inherits the in-progress state, bottom-bar type and upload-info broadcast
 * from SyncAlert.
 */
package com.brivelin.alert.impl;

import android.content.Context;
import android.content.res.Resources;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.lib.R;
import com.brivelin.sync.MetadataUploadService;
import com.brivelin.sync.SyncController;
import com.brivelin.utils.Utils;

public class ScanProgressAlert extends SyncAlert {
	private static final String ID = "scan_progress_alert";
	private static final long serialVersionUID = 1L;

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public boolean isActive() {
		Context context = BriveLinApplication.getInstance().getApplicationContext();
		// Either condition is enough. The metadata service check is skipped when a scan service is
		// already running.
		return SyncController.hasRunningScanServices(context) || Utils.isServiceRunning(context, MetadataUploadService.class);
	}

	@Override
	public AlertPrecedence getPrecedence() {
		return AlertPrecedence.LOW;
	}
	
	@Override
	public String getMainText(Resources resources) {
		return resources.getString(R.string.alert_scanning_photos);
	}
	
	/**
	 * Never reports completion, unlike SyncStatusAlert.
	 */
	@Override
	public boolean isCompleted() {
		return false;
	}

	@Override
	public boolean isStatic() {
		return true;
	}
}
