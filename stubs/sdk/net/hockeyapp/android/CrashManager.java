package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for HockeyApp's CrashManager (crash report service, not on Maven Central): a plain
 * stand-in; crashes are left to the platform's own handler and nothing is sent.
 */
public class CrashManager {
	private static final String TAG = "HockeyApp";

	public static void register(Context context, String appIdentifier) {
		Log.i(TAG, "Crash reporting registered for app " + appIdentifier);
	}
}
