/*
 * Shows the push message text as a simple notification when a session token exists and the text
 * under the type's content field is non-empty. A Mixpanel "Push Displayed" event is tracked before
 * the notification is shown.
 */
package com.brivelin.android.gcm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.notification.BriveLinNotifications;
import com.brivelin.utils.mixpanel.MixpanelProvider;

/**
 * Immediate Mixpanel push notification with a message set by user
 *
 */
public class MixpanelUserNotification implements GCMMessageProcessor {

	private static final String TAG = MixpanelUserNotification.class.getSimpleName();

	@Override
	public void handleGCMMessage(Context context, PushNotificationType type, Bundle pushContent) {
		if (!BriveLinCentral.isEmptyToken()) {
			String tickerText = pushContent.getString(type.getContentFieldName());
			// TextUtils.isEmpty treats a missing field (null) and an empty string alike, so
			// nothing is shown and no event is tracked.
			if (!TextUtils.isEmpty(tickerText)) {
				MixpanelProvider.getAndroid(context).trackEvent("Push Displayed", "Push Type", type);
				BriveLinNotifications.showSimpleNotification(context, tickerText, false);
			}
		}
	}

	@Override
	public String debugGCMMessage(Context context, PushNotificationType type, Bundle pushContent) {
		return "Mixpanel push. Message: " + pushContent.getString(type.getContentFieldName());
	}
}
