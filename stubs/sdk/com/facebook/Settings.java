package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for the Facebook SDK 3.x Settings (install tracking of the Facebook ad service): a
 * plain stand-in; the install is logged, nothing is sent.
 */
public final class Settings {
	private static final String TAG = "FacebookSettings";

	private Settings() {
	}

	public static void publishInstallAsync(Context context, String applicationId) {
		Log.i(TAG, "Install of " + context.getPackageName() + " noted for app " + applicationId);
	}
}
