/*
 * Keeps one Mixpanel project in step with the current user. identify() sets the event and people
 * ids from userId but writes no profile fields, and the push methods set or clear the registration
 * id on that user's people record.
 */
package com.brivelin.utils.mixpanel;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.brivelin.model.User;

/**
 * A Mixpanel wrapper that is used in combined tracking scope
 */
class CombinedMixpanelWrapper extends MixpanelWrapper {

	protected CombinedMixpanelWrapper(Context context, String key, String tag) {
		super(context, key, tag);
	}

	@Override
	public void identify(User user) {
		Log.d(getTag(), "Identified the current user: " + user);
		getMixpanelAPI().identify(String.valueOf(user.userId));
		getMixpanelAPI().getPeople().identify(String.valueOf(user.userId));
	}

	@Override
	public void registerPushNotification(String registrationId, User user) {
		MixpanelAPI.People people = getMixpanelAPI().getPeople();
		// People updates go to the identified id, so the id is set here first even if identify()
		// was never called.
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
