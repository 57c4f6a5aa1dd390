/*
 * Holds values shared across the application: preference keys that skip per-user namespacing,
 * fixed texts for the upgrade screen and sign in, and the RuntimeConfig enum. RuntimeConfig turns
 * two flags, verbose and debug, into every per-environment switch and key. It reads the backend
 * URLs from system properties on each call and makes them end with a slash.
 */
package com.brivelin.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Constants shared by the whole application.
 */
public final class Constants {

	private Constants() {
	}

	/**
	 * Preference keys that are not suffixed with the user ID: they hold the session itself or
	 * belong to the install and the device, not to a user. "brivelin_data_v2" must stay here, since
	 * reading the session goes through the namespacing of the keys.
	 */
	public static final Collection<String> PREFS_COMMON = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"brivelin_data_v2",
			"prefs_is_first_launch",
			"install_version_code",
			"backend_url",
			"disc_cache_size",
			"phone_number",
			"phone_verification_key",
			"phone_verification_version")));

	/** Marker of "no coupon stored": CouponManager takes any non-null value as a stored coupon */
	public static final String PREFS_ACTIVE_COUPON_NAME_DEFAULT = null;

	/** Feature lines shown for every plan on the upgrade screen */
	public static final String[] UPGRADE_VIEW_FEATURE_DEFAULT = {
			"Automatic backup of your photos",
			"Access from every device",
			"Private albums" };

	/** Feature lines added for the platinum plan */
	public static final String[] UPGRADE_VIEW_FEATURE_PLATINUM = {
			"Unlimited storage",
			"Priority support" };

	/** Read permissions asked to Facebook on sign in */
	public static final String[] APP_FACEBOOK_PERMISSIONS = { "email", "user_photos" };

	/** User agent of the binary uploads */
	public static final String HTTP_USER_AGENT = "BriveLin Android";

	/**
	 * Configuration of the backend the application runs against. The URLs are a setting (system
	 * properties "brivelin.api.url" and "brivelin.web.url"), by default the backend stand-in on
	 * this machine.
	 */
	public enum RuntimeConfig {
		/**
		 * LIVE turns every debug switch off. isTapJoy is the only switch that is on for LIVE and
		 * off for DEV.
		 */
		LIVE(false, false),
		DEV(true, true);

		/**
		 * Read only by isVerboseLogging.
		 */
		private final boolean verbose;
		/**
		 * Drives every other switch and picks which value of each key pair is returned.
		 */
		private final boolean debug;

		RuntimeConfig(boolean verbose, boolean debug) {
			this.verbose = verbose;
			this.debug = debug;
		}

		/** Base URL of the REST API; always ends with "/" */
		public String getApiUrl() {
			// The property is read on every call, so setting it later changes later results.
			return withSlash(System.getProperty("brivelin.api.url", "http://localhost:8765/api/"));
		}

		/** Base URL of the web site; always ends with "/" */
		public String getWebUrl() {
			return withSlash(System.getProperty("brivelin.web.url", "http://localhost:8765/web/"));
		}

		public String getHockeyAppKey() {
			// DEV gets the first value of each pair, LIVE the second.
			return debug ? "YOUR_HOCKEYAPP_DEV_KEY" : "YOUR_HOCKEYAPP_KEY";
		}

		public String getMixpanelAndroidKey() {
			return debug ? "YOUR_MIXPANEL_ANDROID_DEV_TOKEN" : "YOUR_MIXPANEL_ANDROID_TOKEN";
		}

		public String getMixpanelCombinedKey() {
			return debug ? "YOUR_MIXPANEL_COMBINED_DEV_TOKEN" : "YOUR_MIXPANEL_COMBINED_TOKEN";
		}

		public boolean isVerboseLogging() {
			return verbose;
		}

		public boolean isDebugServices() {
			return debug;
		}

		public boolean isDebugOOM() {
			return debug;
		}

		public boolean isDebugDbQueries() {
			return debug;
		}

		public boolean isDebugScreenAllowed() {
			return debug;
		}

		public boolean isDebugSubscriptions() {
			return debug;
		}

		public boolean isPushNotificationsLogging() {
			return debug;
		}

		public boolean isToastOnMixpanel() {
			// Off in every configuration.
			return false;
		}

		public boolean isMixpanelInstaFlush() {
			return debug;
		}

		public boolean isTapJoy() {
			return !debug;
		}

		public boolean isAutoUpgrade() {
			return debug;
		}

		private static String withSlash(String url) {
			// Example: a value ending in "/api" comes back ending in "/api/". A value that already
			// ends with a slash is returned unchanged.
			return url.endsWith("/") ? url : url + "/";
		}
	}
}
