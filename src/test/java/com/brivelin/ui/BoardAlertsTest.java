package com.brivelin.ui;

import static com.brivelin.ui.HubTestSupport.day;
import static com.brivelin.ui.HubTestSupport.syncPhotos;
import static com.brivelin.ui.HubTestSupport.texts;
import static com.brivelin.ui.HubTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brivelin.alert.impl.InviteFriendsAlert;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.Skeleton;
import com.brivelin.sync.SyncTestSupport;

import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * The alert bars of the boards: shown while their rule holds, their action and close button.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardAlertsTest {

	@BeforeClass
	public static void startBackend() {
		SyncTestSupport.backend();
	}

	@Test
	public void theStartTrialAlertStartsTheTrialOnTheBackend() throws Exception {
		ActionActivity hub = HubTestSupport.logIn("Tria").get();
		final View top = hub.findViewById(R.id.top_alert_layout);
		waitFor("the trial offer above the board", new Callable<Boolean>() {
			public Boolean call() {
				return texts(top).equals(Arrays.asList("Try a premium plan for free", "Start trial"));
			}
		});

		top.findViewById(R.id.alert_top_button).performClick();
		waitFor("the trial on the backend, told in a dialog", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "Trial started".equals(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0))
						&& "trial".equals(HubTestSupport.userCall("GET", "").getAsJsonObject("data").getAsJsonObject("user")
								.getAsJsonObject("subscription").get("accountType").getAsString());
			}
		});
		assertTrue(texts(top).isEmpty());
	}

	@Test
	public void theCapacityAlertShowsAsTheFreePlanFillsUpUntilClosed() throws Exception {
		ActivityController<ActionActivity> controller = HubTestSupport.logIn("Cap");
		ActionActivity hub = controller.get();
		long[] taken = new long[50];
		for (int i = 0; i < taken.length; i++) {
			taken[i] = day(2014, Calendar.MAY, 1 + i % 28);
		}
		syncPhotos(hub, taken);
		controller.pause().resume();
		final View top = hub.findViewById(R.id.top_alert_layout);
		waitFor("the capacity alert", new Callable<Boolean>() {
			public Boolean call() {
				return texts(top).equals(Arrays.asList("You have used 50% of your free storage", "Upgrade"));
			}
		});

		top.findViewById(R.id.alert_top_dismiss).performClick();
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(texts(top).toString(), texts(top).contains("You have used 50% of your free storage"));
	}

	@Test
	public void theInviteAlertIsCheckedAgainWhenItsNextWindowOpens() {
		// an account made a day ago: the first window opens two days from now
		BriveLinCentral.setData(new Gson().fromJson("{\"accessToken\":\"t\",\"storage\":{},\"user\":{\"userId\":5,\"accountCreated\":"
				+ (System.currentTimeMillis() - 24 * 3600 * 1000L) + ",\"services\":[],\"devices\":[]}}", Skeleton.class));
		assertFalse(new InviteFriendsAlert().isActive());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(47));
		assertEquals(0, inviteChecks());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
		assertEquals(1, inviteChecks());
		BriveLinCentral.removeData();
	}

	private static int inviteChecks() {
		int checks = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			checks += "com.brivelin.android.BROADCAST_INVITE_FRIENDS".equals(sent.getAction()) ? 1 : 0;
		}
		return checks;
	}
}
