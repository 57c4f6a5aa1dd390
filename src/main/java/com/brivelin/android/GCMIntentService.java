package com.brivelin.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.brivelin.BriveLinConfig;
import com.brivelin.android.gcm.PushNotificationType;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Skeleton;
import com.brivelin.utils.mixpanel.MixpanelProvider;

/**
 * Receives GCM callbacks; push messages are acted on only while a login token is present, and each
 * message is routed through PushNotificationType.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG 	= GCMIntentService.class.getSimpleName(); 

	/**
	 * Default constructor. We need to pass the Sender ID to him
	 */
	public GCMIntentService() {
		// The sender ID passed here must match the project that the backend uses to send pushes,
		// or no messages arrive.
		super("YOUR_GCM_SENDER_ID");
	}
	
	/**
	 * Called when the application has registered in the GCM service.
	 * If the user is logged in, the registration ID is also registered in Mixpanel.
	 */
	@Override
	protected void onRegistered(final Context context, final String registrationId) {
		Log.i(TAG, "Registered the GCM service with the registration ID "+registrationId);
		// Mixpanel registration needs the logged-in user, so it is skipped when no token is
		// stored.
		if(!BriveLinCentral.isEmptyToken()) {
			// register the same registration ID in Mixpanel as well
			Skeleton skeleton = BriveLinCentral.getData();
			if(BriveLinConfig.BACKEND.isVerboseLogging()) Log.d(TAG, "Performing setup of Mixpanel push notifications "
					+ "with registration id="+registrationId+" for user: "+skeleton.user);
			MixpanelProvider.getAndroid(context).registerPushNotification(registrationId, skeleton.user);
		}
	}

	@Override
	protected void onUnregistered(final Context context, final String registrationId) {
		Log.w(TAG, "Unregistered from the GCM service. The registration ID was "+registrationId);
		// Without a login token there is no user to unregister from Mixpanel, so only the GCM side
		// is logged.
		if(!BriveLinCentral.isEmptyToken()) {
			// unregister this user from Mixpanel push notifications as well
			Skeleton skeleton = BriveLinCentral.getData();
			if(BriveLinConfig.BACKEND.isVerboseLogging()) Log.d(TAG, "Turning off of Mixpanel push notifications "
					+ "with registration id="+registrationId+" for user: "+skeleton.user);
			MixpanelProvider.getAndroid(context).unregisterPushNotification(skeleton.user);
		}
	}

	@Override
	protected void onMessage(final Context context, Intent intent) {
		Bundle pushContent 	= intent.getExtras();
		// ignore messages when not logged in
		if(!BriveLinCentral.isEmptyToken()) {
			if(pushContent != null) {
				// Any exception from a processor is caught here so that a bad message is logged
				// rather than crashing the service.
				try {
					// An unknown or missing "type" field maps to UNDEFINED, so the lookup always
					// returns a processor.
					PushNotificationType notificationType = PushNotificationType.getNotificationType(pushContent);
					notificationType.handleGCMMessage(context, pushContent);
				} catch(Exception ex) {
					Log.e(TAG, "Failed to process the incoming GCM message", ex);
				}
			} else {
				Log.w(TAG, "Received the GCM message "+intent+" with no pushContent. Didn't see that coming!");
			}
		} else {
			Log.w(TAG, "Received the GCM message "+intent+" but we are not logged in. We'll ignore it");
		}
	}

	@Override
	public void onError(final Context context, String errorId) {
		Log.e(TAG, "Error in the GCM service: "+errorId);
	}

	@Override
	protected boolean onRecoverableError (Context context, String errorId) {
		Log.w(TAG, "Recoverable error in the GCM service: "+errorId);
		// Delegating keeps the base class's retry decision.
		return super.onRecoverableError(context, errorId);
	}

}
