/*
 * Sends a user's identity, a few profile fields and the push registration id to one Mixpanel
 * project through the MixpanelAPI held by MixpanelWrapper. identify() sets the event id and the
 * people id, then copies username, first name, last name and email into the profile. The push
 * methods re-identify the people record before changing its registration id.
 */
package com.brivelin.utils.mixpanel;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.brivelin.model.User;

/**
 * A Mixpanel wrapper that is used in Android-only scope. No data is sent to
 * combined instance.
 */
class AndroidMixpanelWrapper extends MixpanelWrapper {

	protected AndroidMixpanelWrapper(Context context, String key, String tag) {
		super(context, key, tag);
	}

	@Override
	public void identify(User user) {
		Log.d(getTag(), "Identified the current user: " + user);
		// The numeric userId becomes its decimal string, so user 42 is tracked as "42"; a null
		// user throws here.
		getMixpanelAPI().identify(String.valueOf(user.userId));
		getMixpanelAPI().getPeople().identify(String.valueOf(user.userId));
		populateProfile(user);
	}

	private void populateProfile(User user) {
		addProfileProperty(MixpanelConstants.Android.PROFILE_PROPERTY_USERNAME, user.username);
		addProfileProperty(MixpanelConstants.Android.PROFILE_PROPERTY_FIRST_NAME, user.firstName);
		addProfileProperty(MixpanelConstants.Android.PROFILE_PROPERTY_LAST_NAME, user.lastName);
		addProfileProperty(MixpanelConstants.Android.PROFILE_PROPERTY_EMAIL, user.email);
	}

	@Override
	public void registerPushNotification(String registrationId, User user) {
		MixpanelAPI.People people = getMixpanelAPI().getPeople();
		people.identify(String.valueOf(user.userId));
		people.setPushRegistrationId(registrationId);
	}

	@Override
	public void unregisterPushNotification(User user) {
		MixpanelAPI.People people = getMixpanelAPI().getPeople();
		people.identify(String.valueOf(user.userId));
		people.clearPushRegistrationId();
	}
}
