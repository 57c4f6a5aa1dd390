/*
 * Schedules one-shot broadcasts through the system AlarmManager: a coupon check at a wall clock
 * time, and the next gallery scan half an hour from now. It can also cancel the scan. Each alarm
 * goes through a PendingIntent that is rebuilt the same way every time, so a new set replaces the
 * pending alarm and cancel finds it.
 */
package com.brivelin.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.brivelin.sync.SyncController;

/**
 * Alarms of the application.
 */
public final class Alarms {

	/** Time between two scans of the gallery while an account is active */
	private static final long SCAN_INTERVAL = 30 * DateUtils.MINUTE_IN_MILLIS;

	private Alarms() {
	}

	/**
	 * At the given wall clock time, fires the coupon check (received by the CouponManager while
	 * the process lives). Nothing is scheduled for a time of -1.
	 */
	public static void scheduleCouponCheck(Context context, long triggerAtMillis) {
		// Any negative time is skipped, not only -1.
		if (triggerAtMillis < 0) {
			return;
		}
		// Request code 0 is shared with the scan operation. The two stay apart because their
		// intents differ in action and target.
		PendingIntent operation = PendingIntent.getBroadcast(context, 0,
				new Intent("com.brivelin.android.BROADCAST_COUPON_EVENT_FIRED"),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// RTC does not wake the device, so a check that comes due while the device sleeps fires
		// when it next wakes.
		getAlarmManager(context).set(AlarmManager.RTC, triggerAtMillis, operation);
	}

	/**
	 * Schedules the next check for undiscovered items: SyncController then starts the scan
	 * service unless it is running.
	 */
	public static void scheduleScanService(Context context) {
		// One-shot on the elapsed clock, so wall clock changes do not affect it. A repeating scan
		// needs this method called again after each run.
		getAlarmManager(context).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + SCAN_INTERVAL,
				getScanOperation(context));
	}

	public static void unscheduleScanService(Context context) {
		// Works because getScanOperation returns a PendingIntent equal to the scheduled one.
		getAlarmManager(context).cancel(getScanOperation(context));
	}

	private static PendingIntent getScanOperation(Context context) {
		Intent intent = new Intent(context, SyncController.class);
		intent.setAction("com.brivelin.android.CHECK_UNDISCOVERED");
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
