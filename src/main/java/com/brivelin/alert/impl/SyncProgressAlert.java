/*
 * A medium-precedence sync alert that is active while the binary upload service runs. Its text
 * reports how many photos are still syncing, read from the cached SYNCING statistics counter. Like
 * SyncStatusAlert, it reports itself as not static, while the other alerts here report static.
 */
package com.brivelin.alert.impl;

import android.content.Context;
import android.content.res.Resources;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.db.DBManager;
import com.brivelin.lib.R;
import com.brivelin.model.StatisticsCounter;
import com.brivelin.sync.BinaryUploadService;
import com.brivelin.utils.Utils;

public class SyncProgressAlert extends SyncAlert {
	private static final String ID = "sync_progress_alert";
	private static final long serialVersionUID = 1L;

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public boolean isActive() {
		Context context = BriveLinApplication.getInstance().getApplicationContext();
		return Utils.isServiceRunning(context, BinaryUploadService.class);
	}

	@Override
	public AlertPrecedence getPrecedence() {
		return AlertPrecedence.MEDIUM;
	}

	@Override
	public String getMainText(Resources resources) {
		DBManager dbManager = DBManager.getInstance();
		// The count comes from the database manager's cache and is read each time the text is
		// requested.
		int photoCounter = dbManager.getDBCache().getCachedStatsItems().get(StatisticsCounter.StatisticsCounterName.SYNCING).getValue();
		// Example: 5 selects the plural string formatted with 5, 1 selects the single-photo
		// string, and 0 or a negative value falls through to the generic syncing text.
		if (photoCounter > 1) {
			return resources.getString(R.string.alert_syncing_photos_left_text, photoCounter);
		} else if (photoCounter == 1) {
			return resources.getString(R.string.alert_syncing_one_photo_left_text);
		}
		return resources.getString(R.string.alert_syncing_photos);
	}
	
	@Override
	public boolean isCompleted() {
		return false;
	}

	@Override
	public boolean isStatic() {
		return false;
	}
}
