package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;
import java.util.UUID;

/**
 * Stands in for the GCM client helper library's GCMRegistrar (gcm.jar, not on Maven Central). The
 * push service it talks to is this stand-in itself: register makes a registration id on the
 * device and delivers it to the app as the REGISTRATION intent Android would. Messages reach the
 * app as RECEIVE intents sent to its GCMBroadcastReceiver.
 */
public final class GCMRegistrar {

	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_SENDER = "sender";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Throws UnsupportedOperationException when the device is too old for GCM (before API 8).
	 */
	public static void checkDevice(Context context) {
		// Only the API level is checked; the library also throws IllegalStateException when the
		// com.google.android.gsf package is not installed.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Throws IllegalStateException unless the manifest declares the permission
	 * &lt;package&gt;.permission.C2D_MESSAGE and a receiver of the app takes both GCM intents.
	 */
	public static void checkManifest(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		String permissionName = packageName + ".permission.C2D_MESSAGE";
		try {
			packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permissionName);
		}
		// Only that some receiver takes each action is checked; the library also requires those
		// receivers to be guarded by the com.google.android.c2dm.permission.SEND permission.
		for (String action : new String[] { INTENT_FROM_GCM_REGISTRATION_CALLBACK, INTENT_FROM_GCM_MESSAGE }) {
			Intent intent = new Intent(action).setPackage(packageName);
			List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
			if (receivers == null || receivers.isEmpty()) {
				throw new IllegalStateException("No receiver allowed to receive " + action);
			}
		}
	}

	/**
	 * Registers the app: the id is made here and handed back through the REGISTRATION intent,
	 * as the push service would do.
	 */
	public static void register(Context context, String... senderIds) {
		String senders = senderIds.length == 0 ? "" : senderIds[0];
		for (int i = 1; i < senderIds.length; i++) {
			senders += "," + senderIds[i];
		}
		String registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		intent.putExtra(EXTRA_SENDER, senders);
		context.sendBroadcast(intent);
	}

	/**
	 * The stored registration id, or "" when the app is not registered.
	 */
	public static String getRegistrationId(Context context) {
		// The stored id is returned as it is; the library also gives "" once the app's version
		// code differs from the one saved at registration.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	/**
	 * Stores the id the push service gave.
	 */
	static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
