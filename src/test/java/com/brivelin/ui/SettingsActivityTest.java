/*
 * Robolectric tests that drive SettingsActivity and the sub-screens it starts, clicking views and
 * then checking what BriveLinCentral stored, which broadcasts the app sent and which activities
 * were started. Each test signs up a new account through SyncTestSupport and opens screens with
 * open, which collects their controllers in opened so that closeScreens can pause and stop them
 * afterwards. Changes that come back from the backend asynchronously are awaited with
 * SyncTestSupport.waitFor polling a condition. dialogShows is package-visible so the upgrade-plan
 * tests can reuse its search for a dialog's text.
 */
package com.brivelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.sync.SyncTestSupport;
import com.brivelin.model.OptedOutNotifications.NotificationType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Every controller a test built, in opening order, including ones built outside open such as
	 * the web view screen's; closeScreens walks this list.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void closeScreens() {
		for (ActivityController<?> c : opened) {
			// Pause before stop, mirroring the lifecycle order setup() moved the activities
			// through.
			c.pause().stop();
		}
	}

	private Activity open(Intent intent) {
		// setup() moves the activity through create, start and resume, so its views are bound
		// before the test reads them.
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		opened.add(c);
		// Runs work the activity posted to the main thread during setup, so the first assertions
		// see the filled-in screen.
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	/** The settings screen, then the sub-screen its row rowId opens */
	private Activity openFromSettings(int rowId) {
		// open always builds a SettingsActivity, here with the intent that the row's click
		// started, so the sub-screen is whatever that intent tells SettingsActivity to show.
		Activity settings = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		settings.findViewById(rowId).performClick();
		return open(shadowOf(settings).getNextStartedActivity());
	}

	/**
	 * Shadow broadcasts accumulate for the whole test, so a contains check also passes for an
	 * action sent by an earlier step; the order of checks in the tests relies on each action being
	 * new at that point.
	 */
	private static List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		return actions;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void optionsWriteTheirPreferencesAndTheAccountShows() throws Exception {
		// nanoTime makes the address unique, so signing up again in the same JVM doesn't collide
		// with an earlier account.
		String email = "ann" + System.nanoTime() + "@example.com";
		SyncTestSupport.signUp(email);
		Activity activity = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));

		assertEquals(email, text(activity, R.id.settings_item_email_account));
		assertEquals(BriveLinCentral.getInstance().getCurrentSubscriptionPlan().getName(),
				text(activity, R.id.settings_account_type_status));
		// A newly signed-up account has nothing stored locally, hence zero photos and zero
		// percent.
		assertEquals("0 photos (0%)", text(activity, R.id.settings_local_storage_usage_status));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_connections_section).getVisibility());

		// Wi-Fi only is on by default; off, the mobile network may be used again
		CheckBox wifiOnly = (CheckBox) activity.findViewById(R.id.settings_item_over_wifi_checkbox);
		assertTrue(wifiOnly.isChecked());
		wifiOnly.performClick();
		assertFalse(BriveLinCentral.isSyncOnlyOnWiFi());
		// Turning Wi-Fi-only off shows as the roaming box becoming checked; clicking that box then
		// turns Wi-Fi-only back on and re-checks the first box.
		assertTrue(((CheckBox) activity.findViewById(R.id.settings_item_sync_roaming_checkbox)).isChecked());
		assertTrue(broadcasts().contains("com.brivelin.android.GAINED_NETWORK_PERMISSION"));
		activity.findViewById(R.id.settings_item_sync_roaming_checkbox).performClick();
		assertTrue(BriveLinCentral.isSyncOnlyOnWiFi());
		assertTrue(wifiOnly.isChecked());
		assertTrue(broadcasts().contains("com.brivelin.android.LOST_NETWORK_PERMISSION"));

		// pause, then resume the gallery sync
		activity.findViewById(R.id.settings_pause_resume).performClick();
		// The pause toggle takes effect through posted work, so the looper is idled before reading
		// the sync flag and the button's caption.
		ShadowLooper.idleMainLooper();
		assertFalse(BriveLinCentral.isGallerySync());
		assertTrue(broadcasts().contains("com.brivelin.android.LOST_UPLOAD_PERMISSION"));
		assertEquals(activity.getString(R.string.settings_resume_syncing), text(activity, R.id.settings_pause_resume));
		activity.findViewById(R.id.settings_pause_resume).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(BriveLinCentral.isGallerySync());
		assertTrue(broadcasts().contains("com.brivelin.android.GAINED_UPLOAD_PERMISSION"));

		activity.findViewById(R.id.settings_item_sync_folders_checkbox).performClick();
		// The default passed is true, so false here can only come from a stored value written by
		// the click.
		assertFalse(BriveLinCentral.getBoolean("sync_import_folder", true));

		// terms open in the web view screen, under their title
		activity.findViewById(R.id.settings_terms).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsWebViewActivity.class.getName(), web.getComponent().getClassName());
		ActivityController<SettingsWebViewActivity> webController = Robolectric.buildActivity(SettingsWebViewActivity.class, web).setup();
		opened.add(webController);
		Activity webScreen = webController.get();
		assertEquals("http://www.appsite.example/tos",
				shadowOf((WebView) webScreen.findViewById(R.id.settings_webview)).getLastLoadedUrl());
		assertEquals(activity.getString(R.string.settings_terms),
				((TextView) webScreen.getActionBar().getCustomView().findViewById(R.id.action_title_text)).getText().toString());

		// contact writes an e-mail to the support
		activity.findViewById(R.id.settings_contact).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Only the first recipient of EXTRA_EMAIL is checked.
		assertEquals("support@appsite.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void untickingANotificationOptsOutOnTheBackendAndARefusalPutsTheBoxBack() throws Exception {
		SyncTestSupport.signUp("ann" + System.nanoTime() + "@example.com");
		Activity activity = openFromSettings(R.id.settings_subscribe_button);
		final CheckBox emailDigest = (CheckBox) activity.findViewById(R.id.settings_subscribe_email_digest);
		assertTrue(emailDigest.isChecked());

		emailDigest.performClick();
		SyncTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<NotificationType> email = BriveLinCentral.getData().user.optedOutNotifications.EMAIL;
				// Both the stored opt-out on the user data and the unchecked box must hold, so the
				// wait ends only after the backend's answer was applied.
				return email != null && email.contains(NotificationType.DIGEST) && !emailDigest.isChecked();
			}
		});
		assertFalse(emailDigest.isChecked());

		// the backend can't be reached: the box goes back to the stored state
		final CheckBox pushPromo = (CheckBox) activity.findViewById(R.id.settings_subscribe_push_promo);
		String api = System.getProperty("brivelin.api.url");
		// While this property is set, backend requests from the screen fail; the finally block
		// puts the previous value back so later tests reach the backend again.
		System.setProperty("brivelin.api.url", "http://localhost:1/api/");
		try {
			ShadowLooper.idleMainLooper();
			assertTrue(pushPromo.isChecked());
			pushPromo.performClick();
			// The box unchecks at once on the click, before any answer; the wait below then
			// requires it to be checked again once the request has failed.
			assertFalse(pushPromo.isChecked());
			SyncTestSupport.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return pushPromo.isChecked();
				}
			});
		} finally {
			System.setProperty("brivelin.api.url", api);
		}
		List<NotificationType> push = BriveLinCentral.getData().user.optedOutNotifications.ANDROID_PUSH;
		// The failed opt-out must leave nothing stored for push, whether the list is absent or
		// empty.
		assertTrue(push == null || push.isEmpty());
	}

	@Test
	public void aKnownCouponIsRedeemedAndAnUnknownOneFails() throws Exception {
		SyncTestSupport.signUp("ann" + System.nanoTime() + "@example.com");
		Activity activity = openFromSettings(R.id.settings_redeem_coupon);

		((EditText) activity.findViewById(R.id.coupon_code)).setText("NOSUCHCOUPON");
		activity.findViewById(R.id.redeem_coupon_button).performClick();
		final Activity screen = activity;
		SyncTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dialogShows(screen.getString(R.string.settings_redeem_coupon_failed_body));
			}
		});
		// Dismissing the failure dialog ensures the next wait can only succeed on a newly shown
		// success dialog, not on the old one.
		ShadowDialog.getLatestDialog().dismiss();

		((EditText) activity.findViewById(R.id.coupon_code)).setText("COUPON15");
		activity.findViewById(R.id.redeem_coupon_button).performClick();
		SyncTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The user's coupon list is also required to be non-empty, so the get(0) below
				// can't run before the redeemed coupon is stored.
				return dialogShows(screen.getString(R.string.settings_redeem_coupon_success_body))
						&& !BriveLinCentral.getData().user.coupons.isEmpty();
			}
		});
		assertEquals("COUPON15", BriveLinCentral.getData().user.coupons.get(0).displayId);
	}

	static boolean dialogShows(String text) {
		// No dialog yet, or one already dismissed, counts as not showing the text.
		if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
			return false;
		}
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		return findText(root, text);
	}

	private static boolean findText(View v, String text) {
		// Depth-first search of the view tree comparing the full text exactly; a TextView whose
		// text merely contains the string does not match.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (findText(g.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
