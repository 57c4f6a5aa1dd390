package com.brivelin.utils.mixpanel;

import com.brivelin.model.User;

import java.util.Map;

import org.json.JSONObject;

/**
 * An interface that should be used to track Mixpanel events in our app
 */
public interface Mixpanel {

	/**
	 * Track an event in Mixpanel
	 * 
	 * @param eventName
	 *            The name of the event
	 * @param properties
	 *            An array of Strings representing key-value pairs. You are
	 *            unsupposed to pass any non-string objects here. For instance,
	 *            you can't track parameter count=7. You have to pass count="7"
	 *            instead
	 */
	void trackEvent(String eventName, Object... properties);

	/**
	 * Same as the varargs form, but the keys and values come from a map.
	 */
	void trackEvent(String eventName, Map<String, Object> properties);

	/**
	 * Track an event in Mixpanel
	 * 
	 * @param eventName
	 *            The name of the event
	 */
	void trackEvent(String eventName);

	/**
	 * Track a nasty error in Mixpanel. Use this method when you catch a not yet
	 * described exception that could potentially be harmful if not investigated
	 * 
	 * @param id
	 *            The unique identifier of the error
	 * @param description
	 *            The description of the error. It is suggested to pass the original exception messsage here
	 */
	void trackNastyError(String id, String description);

	/**
	 * Adds the given property as a Mixpanel super property that gets added to
	 * every event
	 * 
	 * @param key
	 *            The key name of the property
	 * @param value
	 *            The value of the property
	 */
	void addSuperProperty(String key, Object value);

	/**
	 * Get the data from memory and send it to the server. Do not use unless you
	 * really really have to use this method
	 */
	void flushAll();

	/**
	 * Add the given super properties JSON to Mixpanel tracking
	 */
	@Deprecated
	void addSuperProperties(JSONObject superProperties);

	/**
	 * Stops all the Mixpanel tracking until a new Mixpanel user is identified
	 */
	void logout();

	/**
	 * Identifies the new Mixpanel user
	 * 
	 * @param user
	 *            The user model that had been completely retrieved from the
	 *            server (e.g. after login or session validation)
	 */
	void identify(User user);

	/**
	 * Register push notifications in Mixpanel world
	 * 
	 * @param registrationId
	 *            The registration id of GCM
	 * @param user
	 *            The current user model
	 */
	void registerPushNotification(String registrationId, User user);

	/**
	 * Unregister push notifications in Mixpanel world
	 * 
	 * @param user
	 *            The current user model
	 */
	void unregisterPushNotification(User user);

	/**
	 * Add a Mixpanel profile property that will be saved within the user's
	 * Mixpanel profile.
	 * 
	 * @param key
	 *            The key name of the property
	 * @param value
	 *            The value of the property. At the moment it must be a String
	 */
	void addProfileProperty(String key, Object value);
	
	/**
	 * Special method for Mixpanel event trackings that falls outside the key-value storage mechanism. Only to be used when absolutely necessary.
	 */
	@Deprecated
	void trackMixPanelEvent(String eventName, JSONObject eventPropertiesJSON);
}
