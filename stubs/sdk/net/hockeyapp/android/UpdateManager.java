package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

/**
 * Stands in for HockeyApp's UpdateManager (update distribution service, not on Maven Central): a
 * plain stand-in; there is no update channel, so no newer version is ever offered.
 */
public class UpdateManager {
	private static final String TAG = "HockeyApp";

	public static void register(Activity activity, String appIdentifier) {
		Log.i(TAG, "Update checks registered for app " + appIdentifier);
	}
}
