/*
 * Robolectric tests for UpgradePlanActivity: the plan list built from the backend's plans and
 * Google Play's product listing, starting a trial, buying through Google Play's purchase screen,
 * buying and unsubscribing through a phone-billed partner, and the smart coupons that visits to
 * the screen activate. Helpers prepare state first (onPlay lists products, signUpWithPhone or
 * SyncTestSupport.signUp creates the user), then open builds the activity and drains the main
 * looper, entry and text read the plan rows, and dialogView or SettingsActivityTest.dialogShows
 * inspect the dialogs that clicks raise. Asynchronous backend results are awaited with
 * SyncTestSupport.waitFor. The coupon tests register CouponManager's receiver once per
 * application, fire its alarm or broadcast by hand, and may route backend traffic through
 * recordingProxy to see which requests went out.
 */
package com.brivelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.brivelin.alert.impl.CouponAlert;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.sync.SyncTestSupport;
import com.brivelin.smart_coupons.CouponManager;
import com.brivelin.utils.Partnerships.Partner;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UpgradePlanActivityTest {

	/**
	 * Set by open; closeScreen only stops it when a test opened the screen.
	 */
	private ActivityController<UpgradePlanActivity> controller;

	@After
	public void closeScreen() {
		if (controller != null) {
			controller.pause().stop();
		}
	}

	private UpgradePlanActivity open() throws Exception {
		controller = Robolectric.buildActivity(UpgradePlanActivity.class).setup();
		// The main looper is idled five times so that work posted while earlier posted work ran
		// has also finished before the test reads the plan list.
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
		}
		return controller.get();
	}

	/** The entry of the plan named name in the list */
	private static ViewGroup entry(Activity a, String name) {
		// Only direct children of the plans list are searched, each taken to be a row holding an
		// upgrade_plan_title; null means no plan of that name is listed, which tests assert on to
		// show a plan was left out.
		ViewGroup list = (ViewGroup) a.findViewById(R.id.upgrade_view_plans_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup entry = (ViewGroup) list.getChildAt(i);
			if (name.equals(text(entry, R.id.upgrade_plan_title))) {
				return entry;
			}
		}
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String currentPlan() {
		return BriveLinCentral.getInstance().getCurrentSubscriptionPlan().getId();
	}

	private static View dialogView(UpgradePlanActivity a, String tag) {
		// Idling first lets the pending fragment transaction commit, so findFragmentByTag sees the
		// dialog the preceding click showed.
		ShadowLooper.idleMainLooper();
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** Google Play's purchase screen opens, ends with what its stand-in answers, and hands its result back */
	private static void answerPlayScreen(UpgradePlanActivity a) {
		// The activity launches the purchase through an IntentSender; sending it starts
		// PurchaseActivity, whose result code and intent are fed back to onActivityResult under
		// the original request code, as the platform would on return.
		ShadowActivity.IntentSenderRequest request = shadowOf(a).getLastIntentSenderRequest();
		assertNotNull("no purchase screen", request);
		request.send();
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), screen.getComponent().getClassName());
		PurchaseActivity play = Robolectric.buildActivity(PurchaseActivity.class, screen).setup().get();
		a.onActivityResult(request.requestCode, shadowOf(play).getResultCode(), shadowOf(play).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Signs a new Globe user up with a phone number verified by SMS, as Globe's sign-up does */
	private static void signUpWithPhone(String phoneNumber) {
		final Context app = RuntimeEnvironment.getApplication();
		// One-element array so the anonymous handler can hand the SMS verification response back
		// to this method.
		final JsonElement[] key = new JsonElement[1];
		SyncTestSupport.backend();
		SyncTestSupport.finishRequests();
		BriveLinRestClient.verifyPhoneNumberBySMS(phoneNumber, new BackendResponseHandler() {
			@Override
			public void onSuccess(JsonElement response) {
				key[0] = response;
			}
		});
		// The verification response supplies the key and version that sign-up must send along with
		// the SMS code for the same number.
		SyncTestSupport.waitFor(() -> key[0] != null);
		SyncTestSupport.SignUp answer = new SyncTestSupport.SignUp();
		BriveLinRestClient.signupWithPhone(app, "ann" + System.nanoTime() + "@example.com", "secret12", "Ann", "Lee",
				Partner.GLOBE.getMainAccountCategory(), phoneNumber, SyncTestSupport.backend().smsCode(phoneNumber),
				key[0].getAsJsonObject().get("key").getAsString(), key[0].getAsJsonObject().get("version").getAsInt(), answer);
		// Blocks until the sign-up callback in answer has fired, so the user exists when the test
		// continues.
		answer.await();
	}

	/** Google Play lists the product of the plan at the price */
	private static void onPlay(String productId, String price) {
		// Registers the product as a subscription ("subs") at the given display price, which the
		// screen then shows.
		InAppBillingService.addProduct(RuntimeEnvironment.getApplication(), productId, "subs", price);
	}

	@Test
	public void aFreeUserStartsTheTrial() throws Exception {
		SyncTestSupport.signUp("ann" + System.nanoTime() + "@example.com");
		onPlay("pro1_month", "€2.49");
		final UpgradePlanActivity a = open();

		Button tryIt = (Button) entry(a, "Pro").findViewById(R.id.upgrade_plan_value_button);
		// A free user's Pro row offers the free trial rather than a purchase.
		assertEquals(a.getString(R.string.upgrade_plan_try_for_free_button_caption), tryIt.getText().toString());
		tryIt.performClick();
		SyncTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the plan id becoming "trial" and the success dialog must hold before the
				// wait ends.
				return "trial".equals(currentPlan())
						&& SettingsActivityTest.dialogShows(a.getString(R.string.start_premium_trial_success_dialog_body));
			}
		});
	}

	@Test
	public void theBackendsPlansAreListedWithFeaturesAndPrices() throws Exception {
		SyncTestSupport.signUp("ann" + System.nanoTime() + "@example.com");
		// the plans sell through Google Play: its prices come from Play's listing
		onPlay("pro1_month", "€2.49");
		onPlay("pro1_year", "€24.99");
		UpgradePlanActivity a = open();

		ViewGroup free = entry(a, "Free");
		assertEquals(View.VISIBLE, free.findViewById(R.id.upgrade_plan_current_plan).getVisibility());
		assertEquals(a.getString(R.string.upgrade_plan_current_plan), text(free, R.id.upgrade_plan_current_plan_caption));
		ViewGroup pro = entry(a, "Pro");
		// The monthly price is shown as the Play price followed by " / month", and the yearly
		// price as "or " plus the price and " / year".
		assertEquals("€2.49 / month", text(pro, R.id.upgrade_plan_price));
		assertEquals("or €24.99 / year", text(pro, R.id.upgrade_plan_year_price));
		assertEquals("5,000 photos", text(pro, R.id.upgrade_plan_storage_capacity));
		assertEquals(View.VISIBLE, pro.findViewById(R.id.upgrade_plan_value_button).getVisibility());

		ViewGroup features = (ViewGroup) pro.findViewById(R.id.upgrade_view_features_list);
		assertTrue(features.getChildCount() > 0);
		// The features list already holds rows but stays GONE until the row's show-more is
		// clicked.
		assertEquals(View.GONE, features.getVisibility());
		pro.findViewById(R.id.upgrade_plan_showmore).performClick();
		assertEquals(View.VISIBLE, features.getVisibility());
	}

	@Test
	public void googlePlaysStandInEndsUnpaidAndAnUnsignedPurchaseIsRefused() throws Exception {
		SyncTestSupport.signUp("ann" + System.nanoTime() + "@example.com");
		// Google Play lists the platinum plan only
		onPlay("platinum1_month", "€4.99");
		onPlay("platinum1_year", "€49.99");
		UpgradePlanActivity a = open();

		ViewGroup platinum = entry(a, "Platinum");
		assertEquals("€4.99 / month", text(platinum, R.id.upgrade_plan_price));
		assertEquals("or €49.99 / year", text(platinum, R.id.upgrade_plan_year_price));
		// Pro has no product on Play in this test, so its row is left out of the list.
		assertNull(entry(a, "Pro"));

		platinum.findViewById(R.id.upgrade_plan_value_button).performClick();
		// Choosing a plan asks for monthly or yearly billing in a dialog fragment tagged
		// choose_plan_type.
		View tenure = dialogView(a, "choose_plan_type");
		assertEquals("€4.99 / month", text(tenure, R.id.dialog_upgrade_plan_price_month));
		tenure.findViewById(R.id.dialog_upgrade_plan_button_monthly).performClick();
		answerPlayScreen(a);
		assertTrue(SettingsActivityTest.dialogShows(a.getString(R.string.upgrade_dialog_google_play_failed)));
		// Without an approval queued, Play's screen returns an unpaid result, so the failure
		// dialog shows and the plan stays free.
		assertEquals("free", currentPlan());

		// paid on Google Play's side, but not signed with the app's key: not taken
		ShadowDialog.getLatestDialog().dismiss();
		// Queues Play's approval for the next purchase only; the purchase still lacks a signature
		// from the app's key.
		InAppBillingService.approveNextPurchase(a);
		entry(a, "Platinum").findViewById(R.id.upgrade_plan_value_button).performClick();
		dialogView(a, "choose_plan_type").findViewById(R.id.dialog_upgrade_plan_button_yearly).performClick();
		answerPlayScreen(a);
		assertTrue(SettingsActivityTest.dialogShows(a.getString(R.string.upgrade_dialog_google_play_failed)));
		// Lets any backend request started by the refused purchase finish before checking that the
		// plan did not change.
		SyncTestSupport.finishRequests();
		assertEquals("free", currentPlan());
	}

	@Test
	public void aGlobeEggPurchaseChangesThePlanAndUnsubscribingSoftCancels() throws Exception {
		signUpWithPhone("+639171234567");
		final UpgradePlanActivity a = open();

		// Globe bills weekly: the user confirms it
		entry(a, "Platinum").findViewById(R.id.upgrade_plan_value_button).performClick();
		// This account was signed up through the phone-billed partner, so the Platinum button asks
		// for confirmation of weekly billing instead of opening Google Play.
		assertTrue(SettingsActivityTest.dialogShows(a.getString(R.string.upgrade_dialog_globe_upgrade_plan_confirmation_weekly)));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_neutral).performClick();
		SyncTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait needs both the plan change and the row's caption turning into the
				// unsubscribe action.
				return "platinum1".equals(currentPlan()) && a.getString(R.string.upgrade_plan_unsubscribe).equals(
						text(entry(a, "Platinum"), R.id.upgrade_plan_current_plan_caption));
			}
		});
		assertEquals("egg", BriveLinCentral.getInstance().getCurrentSubscription().getBillingProvider());
		ViewGroup platinum = entry(a, "Platinum");
		assertEquals(a.getString(R.string.upgrade_plan_unsubscribe), text(platinum, R.id.upgrade_plan_current_plan_caption));

		platinum.findViewById(R.id.upgrade_plan_current_plan).performClick();
		// Clicking the current-plan area of a subscribed row opens the confirm_unsubscription
		// dialog; continue sends the cancellation.
		dialogView(a, "confirm_unsubscription").findViewById(R.id.dialog_confirm_subscr_operation_button_continue).performClick();
		SyncTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Unsubscribing marks the subscription soft-canceled and restores the "current
				// plan" caption while the plan id stays platinum1.
				return BriveLinCentral.getInstance().getCurrentSubscription().isSoftCanceled()
						&& a.getString(R.string.upgrade_plan_current_plan).equals(
								text(entry(a, "Platinum"), R.id.upgrade_plan_current_plan_caption));
			}
		});
		// the paid plan runs to its end
		assertEquals("platinum1", currentPlan());
		assertEquals(a.getString(R.string.upgrade_plan_current_plan),
				text(entry(a, "Platinum"), R.id.upgrade_plan_current_plan_caption));
	}

	@Test
	public void twoVisitsWithinADayActivateCoupon15UntilItExpires() throws Exception {
		SyncTestSupport.signUp("ann" + System.nanoTime() + "@example.com");
		final Application app = RuntimeEnvironment.getApplication();
		// the coupon manager is a process-wide singleton: an earlier test of this JVM may have
		// registered it with its own application
		if (!registered(app, CouponManager.getInstance())) {
			// Registering only when absent avoids a second registration of the same receiver,
			// which would handle each coupon broadcast twice.
			app.registerReceiver(CouponManager.getInstance(), new IntentFilter("com.brivelin.android.BROADCAST_COUPON_EVENT_FIRED"));
		}
		// the first visit, two hours ago
		BriveLinCentral.putLong("last_update_visit_timestamp", System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
		open();

		// a visit counts once the screen stayed open for a while
		SyncTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The coupon's toast carries 15 as the argument of alert_coupon_main_text.
				return app.getString(R.string.alert_coupon_main_text, 15).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("COUPON15", BriveLinCentral.getData().user.coupons.get(0).displayId);
		CouponAlert alert = new CouponAlert();
		assertTrue(alert.isActive());
		assertEquals(app.getString(R.string.alert_coupon_main_text, 15), alert.getMainText(app.getResources()));

		// six hours after the last visit the scheduled coupon check comes (the device clock is
		// real here: the coupons' end is moved to now instead)
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm check = null;
		// Keeps the last scheduled alarm whose PendingIntent carries the coupon event action; the
		// assertion below checks that it fires at the stored Coupon15 removal time.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.operation != null && "com.brivelin.android.BROADCAST_COUPON_EVENT_FIRED"
					.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				check = alarm;
			}
		}
		assertEquals(BriveLinCentral.getLong("coupon15_remove_timestamp", -1), check.getTriggerAtMs());
		// (both smart coupons, this one and the first-visit one, end six hours after this visit)
		BriveLinCentral.putLong("coupon15_remove_timestamp", System.currentTimeMillis() - 1);
		BriveLinCentral.putLong("coupon_first_visit_remove_timestamp", System.currentTimeMillis() - 1);
		// Firing the PendingIntent directly delivers the coupon event broadcast to the registered
		// CouponManager.
		check.operation.send();
		SyncTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return BriveLinCentral.getData().user.coupons.isEmpty();
			}
		});
		// the check also refreshes the user once more, after the other coupon's deletion
		SyncTestSupport.finishRequests();
		assertFalse(new CouponAlert().isActive());
	}

	@Test
	public void theFirstVisitsCouponIsLeftOnTheBackendWhileItRuns() throws Exception {
		SyncTestSupport.signUp("ann" + System.nanoTime() + "@example.com");
		final Application app = RuntimeEnvironment.getApplication();
		if (!registered(app, CouponManager.getInstance())) {
			app.registerReceiver(CouponManager.getInstance(), new IntentFilter("com.brivelin.android.BROADCAST_COUPON_EVENT_FIRED"));
		}
		// a first visit: the first-visit coupon runs, Coupon15 (two visits) does not; both are named COUPON15
		open();
		// No earlier visit was stored for this user, so this open is a first visit; its coupon
		// shows the same toast with 15.
		SyncTestSupport.waitFor(() -> app.getString(R.string.alert_coupon_main_text, 15).equals(ShadowToast.getTextOfLatestToast()));
		SyncTestSupport.finishRequests();

		// the next check asks for it again, and deletes nothing
		List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		HttpServer proxy = recordingProxy(sent);
		try {
			// A coupon event broadcast runs a coupon check now; the wait ends once at least one
			// request has gone through the proxy.
			app.sendBroadcast(new Intent("com.brivelin.android.BROADCAST_COUPON_EVENT_FIRED"));
			SyncTestSupport.waitFor(() -> !sent.isEmpty());
			SyncTestSupport.finishRequests();
		} finally {
			proxy.stop(0);
			// Called again once the proxy has stopped, before the assertions run.
			SyncTestSupport.backend();
		}
		// The recorded requests are the assertion message, so a failure lists every method and
		// path that was sent.
		assertFalse(sent.toString(), sent.toString().contains("DELETE"));
		assertTrue(new CouponAlert().isActive());
	}

	/** Points the app at a proxy of the backend that notes each request's method and path */
	private static HttpServer recordingProxy(final List<String> sent) throws Exception {
		final String api = SyncTestSupport.backend().apiUrl();
		// Port 0 lets the system pick a free port, read back from getAddress when the API property
		// is set.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		proxy.createContext("/api/", exchange -> {
			sent.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			// substring(5) drops the five characters of the "/api/" context prefix and appends the
			// rest to the backend's API URL; "/api/x" becomes api + "x".
			HttpURLConnection c = (HttpURLConnection) new URL(api + exchange.getRequestURI().toString().substring(5)).openConnection();
			c.setRequestMethod(exchange.getRequestMethod());
			// Only the first value of each request header is forwarded.
			exchange.getRequestHeaders().forEach((name, values) -> c.setRequestProperty(name, values.get(0)));
			byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
			if (body.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			// Status codes of 400 and above carry their body on the error stream; the proxy
			// returns the backend's status and body, but not its response headers.
			byte[] answer = ByteStreams.toByteArray(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
			exchange.sendResponseHeaders(c.getResponseCode(), answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		proxy.start();
		// From here on the app's backend requests go to the proxy until the property is changed
		// again.
		System.setProperty("brivelin.api.url", "http://localhost:" + proxy.getAddress().getPort() + "/api/");
		return proxy;
	}

	private static boolean registered(Application app, BroadcastReceiver receiver) {
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			// Compared by identity, since the same singleton instance is what would be registered
			// twice.
			if (w.getBroadcastReceiver() == receiver) {
				return true;
			}
		}
		return false;
	}
}
