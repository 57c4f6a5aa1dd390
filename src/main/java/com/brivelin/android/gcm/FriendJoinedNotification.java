/*
 * Handles a friend-joined push only by logging the raw payload string; nothing is shown or stored.
 * The debug text embeds the same string, which is null when the field is absent.
 */
package com.brivelin.android.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

class FriendJoinedNotification implements GCMMessageProcessor {

	private static final String TAG = FriendJoinedNotification.class.getSimpleName();

	@Override
	public void handleGCMMessage(Context context, PushNotificationType type, Bundle pushContent) throws JsonSyntaxException {
		// No JSON parsing happens here, so JsonSyntaxException is never thrown despite the
		// declaration.
		String pushValue 	= pushContent.getString(type.getContentFieldName());
		Log.d(TAG, "Our friend "+pushValue+" just joined. But we don't deal with this messages yet.");
	}
	
	@Override
	public String debugGCMMessage(Context context, PushNotificationType type, Bundle pushContent) {
		return "Friend "+pushContent.getString(type.getContentFieldName())+" has joined us";
	}
}
