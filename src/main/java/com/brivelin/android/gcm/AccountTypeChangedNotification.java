/*
 * Reacts to an account-type-changed push by parsing its JSON payload. When the payload names the
 * signed-in user, it records a "Push Displayed" Mixpanel event and asks the REST client to refresh
 * that user. The debug method builds a short text describing the same payload.
 */
package com.brivelin.android.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.AccountTypeChangedMessage;
import com.brivelin.model.Skeleton;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.utils.mixpanel.MixpanelProvider;

public class AccountTypeChangedNotification implements GCMMessageProcessor {

	@Override
	public void handleGCMMessage(Context context, PushNotificationType type, Bundle pushContent) throws JsonSyntaxException {
		String pushValue 			= pushContent.getString(type.getContentFieldName());
		// Gson throws JsonSyntaxException on malformed JSON, and this method lets it propagate to
		// PushNotificationType.handleGCMMessage, where it is logged and reported.
		AccountTypeChangedMessage accountTypeChangedMessage	= new Gson().fromJson(pushValue, AccountTypeChangedMessage.class);
		Skeleton skeleton			= BriveLinCentral.getData();
		// Messages for any other user id are dropped without tracking or refresh.
		if(skeleton.user.userId == accountTypeChangedMessage.userId) {
			MixpanelProvider.getAndroid(context).trackEvent("Push Displayed", "Push Type", type);
			// refresh the user information
			BriveLinRestClient.updateUser();
		}
	}

	@Override
	public String debugGCMMessage(Context context, PushNotificationType type, Bundle pushContent) {
		StringBuilder msg 		= new StringBuilder("Account type changed ");
		try {
			String pushValue 			= pushContent.getString(type.getContentFieldName());
			AccountTypeChangedMessage accountTypeChangedMessage	= new Gson().fromJson(pushValue, AccountTypeChangedMessage.class);
			// A JSON parse failure keeps the prefix and appends a marker instead of throwing, so a
			// bad payload still yields debug text.
			msg.append(accountTypeChangedMessage.date).append(" for userId ").append(accountTypeChangedMessage.userId);
		} catch(JsonSyntaxException ex) {
			msg.append(" - unparsable (JsonSyntaxException)");
		}		
		return msg.toString();
	}
}
