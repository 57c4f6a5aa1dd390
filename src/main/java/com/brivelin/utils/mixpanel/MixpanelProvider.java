package com.brivelin.utils.mixpanel;

import android.content.Context;
import android.util.Log;

import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinCentral;

/**
 * Provides instances of Mixpanel configured for various purposes
 */
public class MixpanelProvider {

	/**
	 * Also used as the log tag by LogOnlyMixpanelWrapper.
	 */
	static final String TAG = MixpanelProvider.class.getSimpleName();
	
	/**
	 * Returns an instance of Mixpanel that should receive the events only
	 * according to Android tracking scope
	 * 
	 * @param context
	 *            The activity that refers to this method
	 * @return The initialized Mixpanel instance
	 */
	public static Mixpanel getAndroid(Context context) {
		// Lazy singleton with no synchronization, so concurrent first calls could each build an
		// instance. Later calls ignore the context passed in.
		if (androidInstance == null) {
            androidInstance = new AndroidMixpanelWrapper(context, BriveLinConfig.BACKEND.getMixpanelAndroidKey(), "Mixpanel-Android");
			// Super properties are set only on first creation, so they hold the version read at
			// that moment.
			initSuperPropertiesAndroid(androidInstance);
		}

		return androidInstance;
	}
	
	/**
	 * Returns an instance of an already initialized Mixpanel wrapper that should receive 
	 * the events only according to Android tracking scope
	 * 
	 * @return The initialized instance
	 */
	public static Mixpanel getAndroid() {
		if (androidInstance == null) {
			Log.e(TAG, "Mixpanel is not yet initialized");
			// Returns a new logging stub on each call and does not cache it. Once
			// getAndroid(Context) has run, later calls return the real instance.
			return new LogOnlyMixpanelWrapper();
		} else {
			return androidInstance;
		}
	}

	/**
	 * Returns an instance of Mixpanel that should receive the events only
	 * according to combined tracking scope
	 * 
	 * @param context
	 *            The activity that refers to this method
	 * @return The initialized Mixpanel instance
	 */
	public static Mixpanel getCombined(Context context) {
		if (combinedInstance == null) {
            combinedInstance = new CombinedMixpanelWrapper(context, BriveLinConfig.BACKEND.getMixpanelCombinedKey(), "Mixpanel-Combined");
			// Device and OS super properties are registered here once, so callers of the combined
			// scope need not add them per event.
			initSuperPropertiesCombined(combinedInstance);
		}

		return combinedInstance;
	}
	
	/**
	 * Returns an instance of an already initialized Mixpanel wrapper that should receive 
	 * the events only according to Combined tracking scope
	 * 
	 * @return The initialized instance
	 */
	public static Mixpanel getCombined() {
		if (combinedInstance == null) {
			Log.e(TAG, "Mixpanel is not yet initialized");
			// A fresh stub is returned each time until getCombined(Context) has created the real
			// instance.
			return new LogOnlyMixpanelWrapper();
		} else {
			return combinedInstance;
		}
	}

	private static Mixpanel androidInstance;
	private static Mixpanel combinedInstance;

	private static void initSuperPropertiesAndroid(Mixpanel mixpanel) {
		mixpanel.addSuperProperty("brivelin_version", BriveLinCentral.getCurrentVersionName());
	}

	private static void initSuperPropertiesCombined(Mixpanel mixpanel) {
		// Both device_type and os_type are fixed to "android" for this client.
		mixpanel.addSuperProperty(MixpanelConstants.Combined.SUPER_PROPERTY_DEVICE_TYPE, "android");
		mixpanel.addSuperProperty(MixpanelConstants.Combined.SUPER_PROPERTY_DEVICE_MODEL, BriveLinCentral.getModel());
		mixpanel.addSuperProperty(MixpanelConstants.Combined.SUPER_PROPERTY_APP_VERSION,
				BriveLinCentral.getCurrentVersionName());
		mixpanel.addSuperProperty(MixpanelConstants.Combined.SUPER_PROPERTY_OS_TYPE, "android");
		mixpanel.addSuperProperty(MixpanelConstants.Combined.SUPER_PROPERTY_OS_VERSION,
				BriveLinCentral.getAndroidVersion());
	}
}
