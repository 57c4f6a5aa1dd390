/*
 * Turns a digest-activity push into a user-visible notification. When a session token exists, the
 * JSON payload is parsed into a DigestMessage. If its user id matches the signed-in user, a
 * Mixpanel "Push Displayed" event is tracked and BriveLinNotifications shows the digest. The debug
 * method renders the digest's from and to epoch-millisecond timestamps as formatted text.
 */
package com.brivelin.android.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.DigestMessage;
import com.brivelin.model.Skeleton;
import com.brivelin.notification.BriveLinNotifications;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

class DigestActivityNotification implements GCMMessageProcessor {
	
	private static final String TAG = DigestActivityNotification.class.getSimpleName(); 

	@Override
	public void handleGCMMessage(Context context, PushNotificationType type, Bundle pushContent) throws JsonSyntaxException {
		// check if we logged in
		if(!BriveLinCentral.isEmptyToken()) {
			String pushValue 			= pushContent.getString(type.getContentFieldName());
			// Malformed JSON throws JsonSyntaxException, which propagates to the caller, where it
			// is logged and reported.
			DigestMessage digest 		= new Gson().fromJson(pushValue, DigestMessage.class);
			Skeleton skeleton			= BriveLinCentral.getData();
			// Digests addressed to other users are ignored.
			if(skeleton.user.userId == digest.userId) {
				MixpanelProvider.getAndroid(context).trackEvent("Push Displayed", "Push Type", type);
				BriveLinNotifications.showDigestMessage(context, type, digest, skeleton.user);
			}
		}
	}

	@Override
	public String debugGCMMessage(Context context, PushNotificationType type, Bundle pushContent) {
		StringBuilder msg 		= new StringBuilder("Digest notification ");
		try {
			SimpleDateFormat sdf	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
			String pushValue 			= pushContent.getString(type.getContentFieldName());
			DigestMessage digest 		= new Gson().fromJson(pushValue, DigestMessage.class);
			// One calendar is reused for both timestamps. Each setTimeInMillis overwrites the
			// previous instant, which is then formatted in the device's default time zone.
			GregorianCalendar gregorianCalendar	= new GregorianCalendar();
			gregorianCalendar.setTimeInMillis(digest.fromDate);
			msg.append(" from date ").append(sdf.format(gregorianCalendar.getTime())).append(" to date ");
			gregorianCalendar.setTimeInMillis(digest.toDate);
			msg.append(sdf.format(gregorianCalendar.getTime())).append(" for userId ").append(digest.userId);
		} catch(JsonSyntaxException ex) {
			msg.append(" - unparsable (JsonSyntaxException)");
		}
		
		return msg.toString();
	}
}
