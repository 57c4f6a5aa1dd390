/*
 * Maps the "type" extra of an incoming push bundle to one of six constants. Each constant pairs a
 * type string, the bundle key holding its payload, and a processor instance. getNotificationType
 * picks the constant, and handleGCMMessage then optionally shows a debug toast and delegates to
 * that processor, reporting JSON parse failures to Mixpanel.
 */
package com.brivelin.android.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.utils.Utils;
import com.brivelin.utils.mixpanel.MixpanelProvider;

public enum PushNotificationType {
	/**
	 * Each processor is a single instance created with the enum and shared by every message of
	 * that type, so any field it held would carry over between messages.
	 */
	STORAGE_CHANGED ("storageChanged", "storage", new StorageChangedNotification()),
	FRIEND_JOINED ("friendJoined", "friend", new FriendJoinedNotification()),
	
	DIGEST_ACTIVITY ("digestActivity", "digest", new DigestActivityNotification()),
	
	ACCOUNT_TYPE_CHANGED ("accountTypeChanged", "accountTypeChange", new AccountTypeChangedNotification()),
	MIXPANEL_USER_MESSAGE("mixpanelPush", "mp_message", new MixpanelUserNotification()),
	
	UNDEFINED("", "", new UndefinedNotification());
	
	public static final String GCM_MESSAGE_TYPE = "type";
	private static final String TAG 		= PushNotificationType.class.getSimpleName();
	
	private final String type;
	private final String contentFieldName;
	private final GCMMessageProcessor processor;
	
	public String getType() {
		return type;
	}
	
	public String getContentFieldName() {
		return contentFieldName;
	}
	
	PushNotificationType(final String type, final String contentFieldName, final GCMMessageProcessor processor) {
		this.type				= type;
		this.contentFieldName	= contentFieldName;
		this.processor			= processor;
	}
	
	public boolean isType(final String type) {
		return this.type.equals(type);
	}
	
	public void handleGCMMessage(final Context context, final Bundle extras) {
		try {
			Log.d(TAG, "Handle the GCM message with the processor "+this.processor.getClass().getSimpleName());
			// When push logging is enabled, the debug text is built inside the posted runnable,
			// using the application context rather than the one passed in. The toast is queued
			// before processing starts.
			if(BriveLinConfig.BACKEND.isPushNotificationsLogging())
				Utils.postAsync(new Runnable() {
					@Override public void run() {
						Context context = BriveLinApplication.getInstance().getApplicationContext();
						Toast.makeText(context, "Received notification: " + processor.debugGCMMessage(context, PushNotificationType.this, extras), Toast.LENGTH_LONG).show();				
					}
				});
			// Only JsonSyntaxException is caught here; any other exception propagates to the
			// caller.
			processor.handleGCMMessage(context, this, extras);
		} catch (JsonSyntaxException ex) {
			Log.e(TAG, "Failed to process the incoming GCM message: incorrect JSON", ex);
			MixpanelProvider.getAndroid(context).trackNastyError("unparseable_backend_response", "GCM message: "+ex.getMessage());
		}
	}
	
	public static final PushNotificationType getNotificationType(Bundle pushContent) {
		// A missing "type" extra yields null, which no isType call matches because
		// String.equals(null) is false, so the result is UNDEFINED.
		String pushType				= pushContent.getString(GCM_MESSAGE_TYPE);
		PushNotificationType notificationType;
		if(STORAGE_CHANGED.isType(pushType)) {
			notificationType		= STORAGE_CHANGED;
		} else if(FRIEND_JOINED.isType(pushType)) {
			notificationType		= FRIEND_JOINED;
		} else if(DIGEST_ACTIVITY.isType(pushType)) {
			notificationType		= DIGEST_ACTIVITY;
		} else if(ACCOUNT_TYPE_CHANGED.isType(pushType)) {
			notificationType		= ACCOUNT_TYPE_CHANGED;
		} else if(MIXPANEL_USER_MESSAGE.isType(pushType)) {
			notificationType		= MIXPANEL_USER_MESSAGE;
		} else {
			// Any unrecognised type string, such as "foo", falls through to UNDEFINED, whose
			// processor only logs.
			notificationType		= UNDEFINED;
		}
		return notificationType;
	}
}
