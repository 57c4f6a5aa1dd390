package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Stands in for the GCM client helper library's GCMBaseIntentService (gcm.jar, not on Maven
 * Central): runs, with a wake lock held, the intents GCMBroadcastReceiver hands on. A REGISTRATION
 * intent stores its id and calls onRegistered; a RECEIVE intent calls onMessage.
 */
public abstract class GCMBaseIntentService extends IntentService {
	private static final String WAKELOCK_KEY = "GCM_LIB";
	private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	private static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String EXTRA_ERROR = "error";

	private static PowerManager.WakeLock wakeLock;

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
		this.senderIds = senderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/**
	 * Told of an error worth retrying; returning true registers again.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	/**
	 * Takes the wake lock and starts the service with the intent; the service lets it go when done.
	 */
	static void runIntentInService(Context context, Intent intent, String className) {
		synchronized (GCMBaseIntentService.class) {
			if (wakeLock == null) {
				PowerManager manager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
				wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
			}
			wakeLock.acquire();
		}
		intent.setClassName(context, className);
		context.startService(intent);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			Context context = getApplicationContext();
			String action = intent.getAction();
			// Only these two actions are handled; the library also acts on its own retry intent
			// and passes deleted-messages notices to onDeletedMessages.
			if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
				handleRegistration(context, intent);
			} else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
				onMessage(context, intent);
			}
		} finally {
			synchronized (GCMBaseIntentService.class) {
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
			String oldId = GCMRegistrar.getRegistrationId(context);
			GCMRegistrar.setRegistrationId(context, "");
			onUnregistered(context, oldId);
		} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
			if (onRecoverableError(context, error)) {
				// Registers again at once, where the library sets an alarm to retry after a
				// growing backoff.
				GCMRegistrar.register(context, senderIds);
			}
		} else if (error != null) {
			onError(context, error);
		}
	}
}
