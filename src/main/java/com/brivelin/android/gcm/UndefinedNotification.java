/*
 * Fallback processor for unrecognised push types: it logs the whole bundle as a warning and takes
 * no action, and its debug text includes the bundle's string form.
 */
package com.brivelin.android.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class UndefinedNotification implements GCMMessageProcessor {
	
	private static final String TAG = UndefinedNotification.class.getSimpleName();

	@Override
	public void handleGCMMessage(Context context, PushNotificationType type, Bundle pushContent) {
		Log.w(TAG, "Unknown GCM message. Won't do any action: "+pushContent);
	}

	@Override
	public String debugGCMMessage(Context context, PushNotificationType type, Bundle pushContent) {
		return "undefined. Bundle: "+pushContent;
	}
}
