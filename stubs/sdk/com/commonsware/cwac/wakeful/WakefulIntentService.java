/*
 * Only the Class form of sendWakefulWork exists here; the library also takes a ready Intent.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Stands in for cwac-wakeful's WakefulIntentService (not on Maven Central): an IntentService that
 * keeps the CPU awake from the moment work is sent until its doWakefulWork returns.
 */
public abstract class WakefulIntentService extends IntentService {
	private static final String LOCK_NAME = "com.commonsware.cwac.wakeful.WakefulIntentService";

	/**
	 * One partial wake lock for all the services, counted: each piece of work sent holds it once.
	 */
	private static PowerManager.WakeLock lockStatic;

	public WakefulIntentService(String name) {
		super(name);
	}

	/**
	 * Does the work of one intent, with the wake lock held.
	 */
	protected abstract void doWakefulWork(Intent intent);

	/**
	 * Takes the wake lock, then starts the service with an explicit intent.
	 */
	public static void sendWakefulWork(Context context, Class<?> service) {
		// Taken and let go under the class's lock: work is sent from one thread, finished on others
		synchronized (WakefulIntentService.class) {
			getLock(context).acquire();
		}
		context.startService(new Intent(context, service));
	}

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager manager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			// A service started some other way never took the lock, so only a held lock is let go
			synchronized (WakefulIntentService.class) {
				PowerManager.WakeLock lock = getLock(this);
				if (lock.isHeld()) {
					lock.release();
				}
			}
		}
	}
}
