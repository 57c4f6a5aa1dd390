/*
 * Stands in for a real tracker before setup. MixpanelProvider.getAndroid() and getCombined()
 * return a fresh one when no instance exists yet, and every method only writes a warning naming
 * the attempted action. Nothing is stored, so calls made before setup are dropped rather than
 * replayed later.
 */
package com.brivelin.utils.mixpanel;

import android.util.Log;

import com.brivelin.model.User;

import java.util.Map;

import org.json.JSONObject;

/**
 * An empty version of Mixpanel wrapper that is used to log an error message
 * instead of functioning tracking. Used when the real instance is not yet
 * initialized
 */
class LogOnlyMixpanelWrapper implements Mixpanel {

	@Override
	public void trackEvent(String eventName, Object... properties) {
		// Properties are ignored; only the event name reaches the log.
		warnTheUser("track the event " + eventName);
	}

	@Override
	public void trackEvent(String eventName, Map<String, Object> properties) {
		warnTheUser("track the event " + eventName);
	}

	@Override
	public void trackEvent(String eventName) {
		warnTheUser("track the event " + eventName);
	}

	@Override
	public void trackNastyError(String id, String description) {
		warnTheUser("track the error " + id);
	}

	@Override
	public void addSuperProperty(String key, Object value) {
		warnTheUser("add a super property");
	}

	@Override
	public void flushAll() {
		warnTheUser("flush all");
	}

	@Override
	public void addSuperProperties(JSONObject superProperties) {
		warnTheUser("add super properties");
	}

	@Override
	public void logout() {
		warnTheUser("logout");
	}

	@Override
	public void identify(User user) {
		warnTheUser("identify");
	}

	/**
	 * Logs at warning level under MixpanelProvider.TAG, e.g. "Mixpanel is not yet initialized.
	 * Tried to flush all".
	 */
	private void warnTheUser(String action) {
		Log.w(MixpanelProvider.TAG, "Mixpanel is not yet initialized. Tried to " + action);
	}

	@Override
	public void registerPushNotification(String registrationId, User user) {
		// Unlike the other methods, this calls user.toString() directly, so a null user throws a
		// NullPointerException instead of logging.
		warnTheUser("registerPushNotification registrationId=" + registrationId + " user: " + user.toString());
	}

	@Override
	public void unregisterPushNotification(User user) {
		warnTheUser("unregisterPushNotification user: " + user.toString());
	}

	@Override
	public void addProfileProperty(String key, Object value) {
		warnTheUser("add profile property");
	}

	@Override
	@Deprecated
	public void trackMixPanelEvent(String eventName, JSONObject eventPropertiesJSON) {
		warnTheUser("track the event " + eventName);
	}
}
