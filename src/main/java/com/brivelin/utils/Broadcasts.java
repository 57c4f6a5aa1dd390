/*
 * Sends sync status changes as system-wide broadcasts of a bare action, logging each one when the
 * backend config asks for verbose logging.
 */
package com.brivelin.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivelin.BriveLinConfig;

/**
 * Broadcasts sent by the application.
 */
public final class Broadcasts {

	private Broadcasts() {
	}

	/**
	 * Changes of the sync status. They are global broadcasts: the manifest receiver SyncController
	 * and the alerts registered with registerReceiver both listen to them.
	 */
	public static final class SyncStatusChangeBroadcasts {

		private SyncStatusChangeBroadcasts() {
		}

		public static void send(Context context, String action) {
			if (BriveLinConfig.BACKEND.isVerboseLogging()) {
				Log.v("SyncStatusChangeBroadcasts", "Sending " + action);
			}
			context.sendBroadcast(new Intent(action));
		}
	}
}
