/*
 * Checks the alert bars above and below the hub's boards under Robolectric. Each test logs a user
 * in and sets what an alert's rule reads, such as the stored session, the network, the running
 * services or the clock. It then pauses and resumes the activity and compares the bar texts. The
 * effects of an alert's action, such as a started trial or a mailed invite, are read back from the
 * shared test backend. activatedDaysAgo must run after the backend's last reply is stored, so that
 * the change it makes is the one that stays.
 */
package com.brivelin.ui;

import static com.brivelin.ui.HubTestSupport.day;
import static com.brivelin.ui.HubTestSupport.syncPhotos;
import static com.brivelin.ui.HubTestSupport.texts;
import static com.brivelin.ui.HubTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.brivelin.alert.impl.InviteFriendsAlert;
import com.brivelin.alert.impl.TryForFreeAlert;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.Skeleton;
import com.brivelin.sync.BinaryUploadService;
import com.brivelin.sync.SyncController;
import com.brivelin.sync.SyncTestSupport;

import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The alert bars of the boards: shown while their rule holds, their action and close button.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardAlertsTest {

	/**
	 * Starts the shared backend once for all tests of this class.
	 */
	@BeforeClass
	public static void startBackend() {
		SyncTestSupport.backend();
	}

	@Test
	public void theStartTrialAlertStartsTheTrialOnTheBackend() throws Exception {
		ActionActivity hub = HubTestSupport.logIn("Tria").get();
		// The top alert bar. Its texts are the message followed by the button label.
		final View top = hub.findViewById(R.id.top_alert_layout);
		waitForTheTrialOffer(top);

		// The bar's button starts the trial. The wait then needs both the dialog and the backend
		// to report the trial.
		top.findViewById(R.id.alert_top_button).performClick();
		waitFor("the trial on the backend, told in a dialog", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The dialog's first text is its title, and the user record's subscription
				// accountType must read "trial".
				return "Trial started".equals(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0))
						&& "trial".equals(HubTestSupport.userCall("GET", "").getAsJsonObject("data").getAsJsonObject("user")
								.getAsJsonObject("subscription").get("accountType").getAsString());
			}
		});
		// Once the trial runs, the offer no longer applies and the top bar shows no text.
		assertTrue(texts(top).isEmpty());
	}

	/** Waits for the trial offer that a new free user sees above the board */
	private static void waitForTheTrialOffer(final View top) throws Exception {
		// A new free user sees this offer, so tests that expect another top alert must close it
		// first.
		waitFor("the trial offer above the board", new Callable<Boolean>() {
			public Boolean call() {
				return texts(top).equals(Arrays.asList("Try a premium plan for free", "Start trial"));
			}
		});
	}

	@Test
	public void theCapacityAlertShowsAsTheFreePlanFillsUpUntilClosed() throws Exception {
		ActivityController<ActionActivity> controller = HubTestSupport.logIn("Cap");
		ActionActivity hub = controller.get();
		final View top = hub.findViewById(R.id.top_alert_layout);
		// a new free user is also offered the trial, at the same precedence: close that offer first
		if (!BriveLinCentral.getInstance().getAlertProvider().isDismissed(new TryForFreeAlert())) {
			waitForTheTrialOffer(top);
			top.findViewById(R.id.alert_top_dismiss).performClick();
		}
		// Fifty photos spread over days 1 to 28 of May 2014, which the bar reports as 50% of the
		// free storage.
		long[] taken = new long[50];
		for (int i = 0; i < taken.length; i++) {
			taken[i] = day(2014, Calendar.MAY, 1 + i % 28);
		}
		syncPhotos(hub, taken);
		// Pausing and resuming makes the hub show its top alert again, now with the new photo
		// count.
		controller.pause().resume();
		waitFor("the capacity alert", new Callable<Boolean>() {
			public Boolean call() {
				return texts(top).equals(Arrays.asList("You have used 50% of your free storage", "Upgrade"));
			}
		});

		top.findViewById(R.id.alert_top_dismiss).performClick();
		// Closing the alert must keep it away after the next resume too, so the check comes after
		// another pause, resume and idle.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(texts(top).toString(), texts(top).contains("You have used 50% of your free storage"));
	}

	@Test
	public void theInviteAlertIsCheckedAgainWhenItsNextWindowOpens() {
		// an account made a day ago: the first window opens two days from now
		BriveLinCentral.setData(new Gson().fromJson("{\"accessToken\":\"t\",\"storage\":{},\"user\":{\"userId\":5,\"accountCreated\":"
				+ (System.currentTimeMillis() - 24 * 3600 * 1000L) + ",\"services\":[],\"devices\":[]}}", Skeleton.class));
		// One day after the account was made, the alert is not active.
		assertFalse(new InviteFriendsAlert().isActive());
		// After 47 more hours no invite check has been broadcast. Two hours later, one check has
		// been sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(47));
		assertEquals(0, inviteChecks());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
		assertEquals(1, inviteChecks());
		// Removes the hand-built session so it does not stay stored after this test.
		BriveLinCentral.removeData();
	}

	/**
	 * Counts every invite-friends broadcast the application has sent so far.
	 */
	private static int inviteChecks() {
		int checks = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			checks += "com.brivelin.android.BROADCAST_INVITE_FRIENDS".equals(sent.getAction()) ? 1 : 0;
		}
		return checks;
	}

	@Test
	public void theTrialCountdownShowsTheDaysLeft() throws Exception {
		ActivityController<ActionActivity> controller = HubTestSupport.logIn("Count");
		ActionActivity hub = controller.get();
		// Starts the trial with no callbacks. The wait covers the backend reply reaching the
		// stored session.
		UiUtils.switchToTrialAndShowDialog(hub, null, null);
		waitFor("the trial", new Callable<Boolean>() {
			public Boolean call() {
				return BriveLinCentral.getInstance().isTrialUser();
			}
		});
		// An activation 27 days and one hour back must make the bar read "Only 3 days left".
		activatedDaysAgo(27);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Only 3 days left in your trial", "Go Pro"), texts(hub.findViewById(R.id.top_alert_layout)));
	}

	@Test
	public void theEmailDesktopAlertSendsTheInvite() throws Exception {
		ActivityController<ActionActivity> controller = HubTestSupport.logIn("Desk");
		ActionActivity hub = controller.get();
		// One day after activation, the top bar offers the desktop uploader.
		activatedDaysAgo(1);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		View top = hub.findViewById(R.id.top_alert_layout);
		assertEquals(Arrays.asList("Back up the photos of your computer too", "Email me the link"), texts(top));

		top.findViewById(R.id.alert_top_button).performClick();
		// The backend's outbox must hold the user's stored email address followed by this text.
		final String mail = BriveLinCentral.getData().user.email + ": get the desktop uploader";
		waitFor("the invite in the outbox, told in a toast", new Callable<Boolean>() {
			public Boolean call() {
				return SyncTestSupport.backend().outbox().contains(mail)
						&& "We sent you the link.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(texts(top).isEmpty());
	}

	@Test
	public void theNoNetworkBarShowsOffWifi() throws Exception {
		ActivityController<ActionActivity> controller = HubTestSupport.logIn("Off");
		ActionActivity hub = controller.get();
		// Mobile data only, no upload service running, and a last sync older than the completed
		// bar's 8 seconds together leave the no-Wi-Fi bar as the bottom alert.
		network(ConnectivityManager.TYPE_MOBILE);
		uploading(false);
		lastSyncLongAgo();
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("No Wi-Fi: photos will be backed up once you are on Wi-Fi"),
				texts(hub.findViewById(R.id.bottom_alert_layout)));
	}

	@Test
	public void theSyncProgressBarShowsWhileUploading() throws Exception {
		ActivityController<ActionActivity> controller = HubTestSupport.logIn("Up");
		ActionActivity hub = controller.get();
		// On Wi-Fi with the upload service running, the bottom bar shows the backup progress
		// instead.
		network(ConnectivityManager.TYPE_WIFI);
		uploading(true);
		lastSyncLongAgo();
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Backing up your photos…"), texts(hub.findViewById(R.id.bottom_alert_layout)));
	}

	/**
	 * Moves the stored session's activation date back, as the app stores it (nothing but time reaches
	 * it), once the user the backend last sent is stored.
	 */
	private static void activatedDaysAgo(int days) {
		// Lets pending requests finish first, so a late reply cannot replace the session read on
		// the next line.
		SyncTestSupport.finishRequests();
		Skeleton data = BriveLinCentral.getData();
		// Goes back the given number of days plus one hour, so the date is never exactly on a day
		// boundary. For example, 1 day gives 25 hours before now.
		data.user.accountActivated = System.currentTimeMillis() - days * 86400000L - 3600000L;
		BriveLinCentral.setData(data);
	}

	private static void network(int type) {
		// Replaces the active network with a connected network of the given type, such as
		// TYPE_MOBILE or TYPE_WIFI.
		ConnectivityManager connectivity = (ConnectivityManager) SyncTestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The clock past the sync-completed bar's 8 s after the last sync (the test clock starts near 0, a phone's uptime does not). */
	private static void lastSyncLongAgo() {
		// Moves the clock forward to 9 s after the last sync. For example, a last sync at 2000
		// with the clock now at 5000 advances it by 6000 ms. If the clock is already past that
		// point, max keeps the step at 0.
		ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, SyncController.getLastSyncedTime() + 9000 - SystemClock.elapsedRealtime())));
	}

	/** Tells the activity manager whether the upload service runs. */
	private static void uploading(boolean running) {
		// Replaces the whole list of running services: it stays empty when false and holds one
		// entry naming BinaryUploadService when true.
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		if (running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(SyncTestSupport.app(), BinaryUploadService.class);
			services.add(info);
		}
		shadowOf((ActivityManager) SyncTestSupport.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}
}
