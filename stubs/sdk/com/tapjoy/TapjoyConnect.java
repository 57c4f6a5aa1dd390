package com.tapjoy;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for the Tapjoy Connect SDK (pay-per-action ad network, not on Maven Central): a plain
 * stand-in that keeps the connection's app id and logs the actions reported to it; nothing is sent.
 */
public class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";

	private static TapjoyConnect instance;

	private final String appId;

	private TapjoyConnect(String appId) {
		this.appId = appId;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		// The context and secret key are ignored here.
		instance = new TapjoyConnect(appId);
		Log.i(TAG, "Connected app " + appId);
	}

	/**
	 * Null until requestTapjoyConnect was called.
	 */
	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void actionComplete(String actionId) {
		Log.i(TAG, "Action " + actionId + " completed for app " + appId);
	}
}
