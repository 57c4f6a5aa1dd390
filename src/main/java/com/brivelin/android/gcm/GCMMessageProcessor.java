/*
 * Contract for per-type push handlers: one method acts on the message, and the other returns
 * descriptive text for debug toasts.
 */
package com.brivelin.android.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonSyntaxException;

public interface GCMMessageProcessor {
	
	public void handleGCMMessage(Context context, PushNotificationType type, Bundle pushContent) throws JsonSyntaxException;
	
	public String debugGCMMessage(Context context, PushNotificationType type, Bundle pushContent);

}
