package com.brivelin.android;

import static com.brivelin.sync.SyncTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.Device;
import com.brivelin.sync.SyncTestSupport.OtherDevice;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Push messages, delivered through the GCM stand-in to GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

	@BeforeClass
	public static void startBackend() {
		backend();
	}

	/** Answers still on their way would land in the next test. */
	@After
	public void finishTheRequests() {
		finishRequests();
	}

	@Test
	public void theRegistrationIdGoesToTheBackendAtTheNextLogin() throws Exception {
		// the app registered when it started; the push service answers with an id
		runStartedServices();
		String registrationId = GCMRegistrar.getRegistrationId(app());
		assertTrue(registrationId.length() > 0);

		signUp("dee" + System.nanoTime() + "@example.com");
		boolean sent = false;
		for (Device device : BriveLinCentral.getData().user.devices) {
			sent |= registrationId.equals(device.pushToken);
		}
		assertTrue(sent);
	}

	@Test
	public void aDigestIsShownToItsOwnUserOnly() throws Exception {
		setUpPhone();
		String email = "eve" + System.nanoTime() + "@example.com";
		signUp(email);
		long userId = BriveLinCentral.getData().user.userId;
		long cover = new OtherDevice(email).addPhoto("cover.jpg", jpeg(64, 48, 0xff884422));
		long now = System.currentTimeMillis();
		String digest = ",\"countInterval\":7,\"fromDate\":" + (now - 3600000) + ",\"toDate\":" + now
				+ ",\"coverImages\":[{\"itemId\":" + cover + ",\"itemThumbUrl\":\"\"}]}";
		push("digestActivity", "digest", "{\"userId\":" + (userId + 1000) + digest);
		waitFor(() -> true);
		assertEquals(0, notifications().size());

		push("digestActivity", "digest", "{\"userId\":" + userId + digest);
		waitFor(() -> notifications().size() == 1);
		Notification notification = notifications().get(0);
		assertEquals(app().getString(R.string.notification_text_rightnow, 7), text(notification));
		// the cover photo, fetched from the backend, is the notification's picture
		assertEquals(64, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
	}

	@Test
	public void anAccountTypeChangeRefreshesTheUserAndPlans() throws Exception {
		String email = "fay" + System.nanoTime() + "@example.com";
		signUp(email);
		long userId = BriveLinCentral.getData().user.userId;
		// the plan changes elsewhere (here: another device starts the trial)
		OtherDevice tablet = new OtherDevice(email);
		call("POST", "users/" + userId + "/subscription/", tablet.token, "application/x-www-form-urlencoded", "accountType=trial&billingMode=month".getBytes("UTF-8"));

		push("accountTypeChanged", "accountTypeChange", "{\"userId\":" + userId + ",\"date\":" + System.currentTimeMillis() + "}");
		waitFor(() -> "trial".equals(BriveLinCentral.getData().user.subscription.getAccountType()));
	}

	@Test
	public void aMixpanelMessageShowsItsText() throws Exception {
		signUp("gus" + System.nanoTime() + "@example.com");
		push("mixpanelPush", "mp_message", "Your photos miss you");
		assertEquals("Your photos miss you", text(notifications().get(0)));
	}

	@Test
	public void aMessageWhileLoggedOutIsIgnored() throws Exception {
		BriveLinCentral.removeData();
		runStartedServices();
		push("mixpanelPush", "mp_message", "Your photos miss you");
		assertEquals(0, notifications().size());
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String text(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
