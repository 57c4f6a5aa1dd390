/*
 * A high-precedence status alert that is active while any sync service is running. Its text lists
 * the running sync services, stamped with the current time. It reports completion as true and
 * static as false.
 */
package com.brivelin.alert.impl;

import android.app.Service;
import android.content.res.Resources;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.sync.SyncController;
import com.brivelin.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class SyncStatusAlert extends SyncAlert {
	private static final String ID = "sync_status_alert";
	private static final long serialVersionUID = 1L;

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public boolean isActive() {
		return SyncController.hasRunningServices(BriveLinApplication.getInstance().getApplicationContext());
	}

	@Override
	public AlertPrecedence getPrecedence() {
		return AlertPrecedence.HIGH;
	}

	@Override
	public String getMainText(Resources resources) {
		// Locale.US keeps the digits in the time stamp ASCII whatever the device locale is, and
		// milliseconds are included.
		String now = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
		// Only services in SyncController.SYNC_SERVICES are listed.
		Collection<Class<? extends Service>> runningServices = SyncController.getRunningServices(BriveLinApplication.getInstance().getApplicationContext(), SyncController.SYNC_SERVICES);
		// The text is built from English literals rather than resources. Example: two running
		// services give "Running services (2): " followed by the formatted names and "
		// [HH:mm:ss.SSS]".
		return runningServices.isEmpty() ? "No services are running [" + now + "]" : "Running services (" + runningServices.size() + "): "
				+ Utils.formatRunningServices(runningServices) + " [" + now + "]";
	}
	
	@Override
	public boolean isCompleted() {
		return true;
	}

	@Override
	public boolean isStatic() {
		return false;
	}
}
