/*
 * Reports app sessions and first signups to Mixpanel. trackNewSessionInMixpanel checks that stored
 * user data exists and has a non-zero user id. It then identifies the user on both instances,
 * attaches push registration, sets super properties, tracks a session event on each and reports
 * the session to the backend. Any exception is caught and logged, so callers never see a failure.
 * trackNewBornInMixpanel tracks the signup event, then notifies Tapjoy, reporting a Tapjoy failure
 * as a nasty error.
 */
package com.brivelin.utils.mixpanel;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Skeleton;
import com.brivelin.model.Subscription;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.utils.Partnerships;
import com.tapjoy.TapjoyConnect;

public class MixpanelUtil {
	
	private static final String TAG = MixpanelUtil.class.getSimpleName();
	
	// Track any session event, no extra details required for this
	public static void trackNewSessionInMixpanel(Context context) {
		try {
			// Find the current user data
			Skeleton skeleton = BriveLinCentral.getData();
			Mixpanel androidMixpanelInstance = MixpanelProvider.getAndroid(context);
			if (skeleton == null) {
				Log.e(TAG, "The skeleton is null. Did we not log in yet?");
				// Only the Android instance has been fetched at this point; this method does not
				// create the combined one unless a valid user is found.
				androidMixpanelInstance.trackNastyError(MixpanelConstants.Android.Errors.NOT_LOGGED_IN_YET, "Tried to track a session in Mixpanel but the skeleton is null");
			} else {
				long userId = BriveLinCentral.getData().user.userId;
				// A stored user with id 0 is treated as not logged in, and nothing is identified
				// or tracked apart from the error.
				if (userId == 0) {
					Log.e(TAG, "The user ID is 0. Did we store the user data yet?");
					androidMixpanelInstance.trackNastyError(MixpanelConstants.Android.Errors.NOT_LOGGED_IN_YET, "Tried to track a session in Mixpanel but the user ID is 0");
				} else {
					Mixpanel combinedMixpanelInstance = MixpanelProvider.getCombined(context);
					combinedMixpanelInstance.identify(skeleton.user);
					androidMixpanelInstance.identify(skeleton.user);
					
					// Push setup is skipped, with a warning, when the device has no GCM
					// registration; the session is still tracked.
					if (GCMRegistrar.isRegistered(context)) {
						final String registrationId = GCMRegistrar.getRegistrationId(context);
						
						if (BriveLinConfig.BACKEND.isVerboseLogging()) {
							Log.d(TAG, "Performing setup of Mixpanel push notifications with registration id=" + registrationId);
						}
						
						combinedMixpanelInstance.registerPushNotification(registrationId, skeleton.user);
						androidMixpanelInstance.registerPushNotification(registrationId, skeleton.user);
					} else {
						Log.w(TAG, "GCM service has not been registered when trying to setup Mixpanel push notifications");
					}
					
					// Android-only super properties
					androidMixpanelInstance.addSuperProperty("distinct_id", skeleton.user.userId);
					// distinct_id and mp_name_tag are set only on the Android instance; the
					// combined instance gets only the account category here.
					androidMixpanelInstance.addSuperProperty("mp_name_tag", skeleton.user.username);
					androidMixpanelInstance.addSuperProperty(MixpanelConstants.Android.SUPER_PROPERTY_CURRENT_PLAN,
							BriveLinCentral.getInstance().getCurrentSubscriptionPlan().getId());
					androidMixpanelInstance.addSuperProperty(MixpanelConstants.Android.SUPER_PROPERTY_CARRIER,
							Partnerships.getCarrier(context));
					Subscription subscription = BriveLinCentral.getInstance().getCurrentSubscription();
					// No subscription means no account category on either instance, but the
					// session event is still sent.
					if (subscription != null) {
						String accountCategory = subscription.getAccountCategory();
						androidMixpanelInstance.addSuperProperty(MixpanelConstants.SUPER_PROPERTY_ACCOUNT_CATEGORY, accountCategory);
						combinedMixpanelInstance.addSuperProperty(MixpanelConstants.SUPER_PROPERTY_ACCOUNT_CATEGORY, accountCategory);
					}

					// Combined super properties are automatically registered by
					// MixpanelProvider
					combinedMixpanelInstance.trackEvent(MixpanelConstants.EVENT_SESSION);
					// Super properties apply to events tracked after they are set, which is why
					// both session events come last.
					androidMixpanelInstance.trackEvent(MixpanelConstants.EVENT_SESSION);
					
					// Also report the session to the backend
					BriveLinRestClient.trackSession(context, userId);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to track the session", e);
		}
	}
	
	public static void trackNewBornInMixpanel(Context context, String authServiceProperty) {
		MixpanelProvider.getAndroid(context).trackEvent(MixpanelConstants.Android.EVENT_BORN, MixpanelConstants.Android.PROPERTY_AUTH_SERVICE, authServiceProperty);
		
		// The $born event has already been tracked, so a Tapjoy failure cannot undo it; it is only
		// logged and reported.
		try {
			TapjoyConnect.requestTapjoyConnect(context, "TAPJOY_APP_ID", "TAPJOY_SECRET_KEY");
			TapjoyConnect.getTapjoyConnectInstance().actionComplete("TAPJOY_ACTION_ID");
		} catch (Exception e) {
			Log.e(TAG, "Can't connect to TapJoy or register the signup action", e);
			MixpanelProvider.getAndroid(context).trackNastyError("tapjoy-action", e.getMessage());
		}
	}
}
