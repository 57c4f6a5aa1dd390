package com.brivelin.sync;

import static com.brivelin.sync.SyncTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** SyncController starts and stops the sync services on the events it is told of. */
@RunWith(RobolectricTestRunner.class)
public class SyncControllerTest {

	/**
	 * Sets of fully qualified class names, compared with the component class names of the recorded
	 * intents.
	 */
	private static final Set<String> ALL = names(ScanService.class, MetadataUploadService.class, BinaryUploadService.class, DownloadService.class);
	private static final Set<String> UPLOADS = names(MetadataUploadService.class, BinaryUploadService.class);

	@BeforeClass
	public static void startBackend() {
		backend();
	}

	/** Answers still on their way would land in the next test. */
	@After
	public void finishTheRequests() {
		finishRequests();
	}

	@Before
	public void signIn() {
		setUpPhone();
		signUp("cy" + System.nanoTime() + "@example.com");
		// Signing up may itself start services; clearing them here keeps them out of the first
		// assertion.
		forgetStartedServices();
	}

	@Test
	public void eventsStartTheServicesTheyCallFor() {
		assertEquals(ALL, started("LOGIN"));
		assertEquals(names(ScanService.class), started("NEW_UNDISCOVERED"));
		assertEquals(names(MetadataUploadService.class), started("NEW_DISCOVERED"));
		assertEquals(names(BinaryUploadService.class), started("NEW_PARTIALLY_SYNCED"));
		assertEquals(names(ScanService.class, MetadataUploadService.class, BinaryUploadService.class), started("GAINED_UPLOAD_PERMISSION"));
		assertEquals(ALL, started("GAINED_NETWORK_PERMISSION"));
	}

	@Test
	public void lostPermissionsAndLogoutStopTheServices() {
		// All four services are reported as running before the stop events are sent.
		running(ALL);
		assertEquals(UPLOADS, stopped("LOST_UPLOAD_PERMISSION"));
		assertEquals(names(MetadataUploadService.class, BinaryUploadService.class, DownloadService.class), stopped("LOST_NETWORK_PERMISSION"));

		// a scan done while logged in schedules the next one
		runService(ScanService.class, new Intent(app(), ScanService.class));
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The first shadow gives the alarm's PendingIntent and the second its saved intent, whose
		// action names the scheduled check.
		assertEquals("com.brivelin.android.CHECK_UNDISCOVERED",
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());

		assertEquals(ALL, stopped("LOGOUT"));
		// After logout, no alarm is left scheduled.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	private static Set<String> started(String action) {
		app().sendBroadcast(new Intent("com.brivelin.android." + action));
		// A started service may be queued only after the receiver's work on another thread, so the
		// test waits for the first one before draining.
		waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
		Set<String> started = new HashSet<String>();
		// Each getNextStartedService call removes the intent it returns, so the loop ends once the
		// queue is empty.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			started.add(intent.getComponent().getClassName());
		}
		return started;
	}

	private static Set<String> stopped(String action) {
		app().sendBroadcast(new Intent("com.brivelin.android." + action));
		// Stops are issued while the main looper runs, so one idle is enough before reading them.
		shadowOf(Looper.getMainLooper()).idle();
		Set<String> stopped = new HashSet<String>();
		for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
			stopped.add(intent.getComponent().getClassName());
		}
		return stopped;
	}

	/** Tells the activity manager that these services run. */
	private static void running(Set<String> services) {
		List<ActivityManager.RunningServiceInfo> infos = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (String service : services) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app(), service);
			infos.add(info);
		}
		// The shadow ActivityManager then reports these components as its running services.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
	}

	private static Set<String> names(Class<?>... classes) {
		Set<String> names = new HashSet<String>();
		for (Class<?> c : classes) {
			names.add(c.getName());
		}
		return names;
	}
}
