/*
 * Handles a storage-changed push by parsing the payload JSON into a Storage and storing it in the
 * central singleton. It then broadcasts an intent so listeners learn that new remote items exist.
 * The debug method reports the parsed head revision and total item count.
 */
package com.brivelin.android.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Storage;
import com.brivelin.utils.Utils;

class StorageChangedNotification implements GCMMessageProcessor {
	
	private static final String TAG = StorageChangedNotification.class.getSimpleName();

	@Override
	public void handleGCMMessage(Context context, PushNotificationType type, Bundle pushContent) throws JsonSyntaxException {
		Log.i(TAG, "Received the \"storageChanged\" GCM message: storage changed. Let's start the download service");
		String pushMessage 	= pushContent.getString(type.getContentFieldName());
		Storage storage 	= new Gson().fromJson(pushMessage, Storage.class);
		// Storage is replaced before the broadcast goes out, and a JsonSyntaxException from
		// parsing skips both the update and the broadcast.
		BriveLinCentral.getInstance().setStorage(storage);
		
		// announce that new remote items are available
		Utils.sendBroadcast(context, "com.brivelin.android.NEW_REMOTE_ITEMS");
	}

	@Override
	public String debugGCMMessage(Context context, PushNotificationType type, Bundle pushContent) {
		StringBuilder msg 		= new StringBuilder("Storage changed ");
		try {
			String pushMessage 	= pushContent.getString(type.getContentFieldName());
			Storage storage 	= new Gson().fromJson(pushMessage, Storage.class);
			msg.append(" with new rev. ").append(storage.getHeadRevision()).append(" total items ").append(storage.getTotalItems());
		} catch(JsonSyntaxException ex) {
			msg.append(" - unparsable (JsonSyntaxException)");
		}
		return msg.toString();		
	}

}
