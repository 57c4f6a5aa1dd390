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
import com.brivelin.model.BillingMode;
import com.brivelin.model.BillingProvider;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.smart_coupons.CouponManager;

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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UpgradePlanActivityTest {

	private ActivityController<UpgradePlanActivity> controller;

	@After
	public void closeScreen() {
		if (controller != null) {
			controller.pause().stop();
		}
	}

	private UpgradePlanActivity open() throws Exception {
		controller = Robolectric.buildActivity(UpgradePlanActivity.class).setup();
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
		}
		return controller.get();
	}

	/** The entry of the plan named name in the list */
	private static ViewGroup entry(Activity a, String name) {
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
		ShadowLooper.idleMainLooper();
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** Google Play's purchase screen opens, ends with what its stand-in answers, and hands its result back */
	private static void answerPlayScreen(UpgradePlanActivity a) {
		ShadowActivity.IntentSenderRequest request = shadowOf(a).getLastIntentSenderRequest();
		assertNotNull("no purchase screen", request);
		request.send();
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), screen.getComponent().getClassName());
		PurchaseActivity play = Robolectric.buildActivity(PurchaseActivity.class, screen).setup().get();
		a.onActivityResult(request.requestCode, shadowOf(play).getResultCode(), shadowOf(play).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** The user's plans as a Google Play market sells them: the backend's plans without the Globe egg */
	private static void plansSoldThroughGooglePlay() {
		ArrayList<SubscriptionPlan> plans = new ArrayList<SubscriptionPlan>(BriveLinCentral.getInstance().getSubscriptionPlans());
		for (SubscriptionPlan plan : plans) {
			for (BillingMode mode : plan.getBillingModes()) {
				for (Iterator<BillingProvider> it = mode.getProviders().iterator(); it.hasNext(); ) {
					if ("egg".equals(it.next().getProviderName())) {
						it.remove();
					}
				}
			}
		}
		BriveLinCentral.getInstance().setSubscriptionPlans(plans);
	}

	/**
	 * The code offers free users the trial in place of the plan "pro1"; the stand-in's data names
	 * its first premium plan "premium1", so the user's stored plans call it "pro1"
	 */
	private static void firstPremiumPlanIsPro1() {
		String plans = SubscriptionPlan.serializeList(
				new ArrayList<SubscriptionPlan>(BriveLinCentral.getInstance().getSubscriptionPlans()));
		BriveLinCentral.getInstance().setSubscriptionPlans(SubscriptionPlan.parseList(plans.replace("\"premium1\"", "\"pro1\"")));
	}

	@Test
	public void aFreeUserStartsTheTrial() throws Exception {
		SignedInUser.signUp(null);
		firstPremiumPlanIsPro1();
		final UpgradePlanActivity a = open();

		Button tryIt = (Button) entry(a, "Premium").findViewById(R.id.upgrade_plan_value_button);
		assertEquals(a.getString(R.string.upgrade_plan_try_for_free_button_caption), tryIt.getText().toString());
		tryIt.performClick();
		SignedInUser.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "trial".equals(currentPlan())
						&& SettingsActivityTest.dialogShows(a.getString(R.string.start_premium_trial_success_dialog_body));
			}
		});
	}

	@Test
	public void theBackendsPlansAreListedWithFeaturesAndPrices() throws Exception {
		SignedInUser.signUp(null);
		UpgradePlanActivity a = open();

		ViewGroup free = entry(a, "Free");
		assertEquals(View.VISIBLE, free.findViewById(R.id.upgrade_plan_current_plan).getVisibility());
		assertEquals(a.getString(R.string.upgrade_plan_current_plan), text(free, R.id.upgrade_plan_current_plan_caption));
		// the plans sell through the Globe egg: its prices come from the plans
		ViewGroup premium = entry(a, "Premium");
		assertEquals("P 2.99 / month", text(premium, R.id.upgrade_plan_price));
		assertEquals("or P 29.99 / year", text(premium, R.id.upgrade_plan_year_price));
		assertEquals("5,000 photos", text(premium, R.id.upgrade_plan_storage_capacity));
		assertEquals(View.VISIBLE, premium.findViewById(R.id.upgrade_plan_value_button).getVisibility());

		ViewGroup features = (ViewGroup) premium.findViewById(R.id.upgrade_view_features_list);
		assertTrue(features.getChildCount() > 0);
		assertEquals(View.GONE, features.getVisibility());
		premium.findViewById(R.id.upgrade_plan_showmore).performClick();
		assertEquals(View.VISIBLE, features.getVisibility());
	}

	@Test
	public void googlePlaysStandInEndsUnpaidAndAnUnsignedPurchaseIsRefused() throws Exception {
		SignedInUser.signUp(null);
		plansSoldThroughGooglePlay();
		// Google Play lists the premium plan only
		InAppBillingService.addProduct(RuntimeEnvironment.getApplication(), "premium1_month", "subs", "€2.49");
		InAppBillingService.addProduct(RuntimeEnvironment.getApplication(), "premium1_year", "subs", "€24.99");
		UpgradePlanActivity a = open();

		ViewGroup premium = entry(a, "Premium");
		assertEquals("€2.49 / month", text(premium, R.id.upgrade_plan_price));
		assertEquals("or €24.99 / year", text(premium, R.id.upgrade_plan_year_price));
		assertNull(entry(a, "Platinum"));

		premium.findViewById(R.id.upgrade_plan_value_button).performClick();
		View tenure = dialogView(a, "choose_plan_type");
		assertEquals("€2.49 / month", text(tenure, R.id.dialog_upgrade_plan_price_month));
		tenure.findViewById(R.id.dialog_upgrade_plan_button_monthly).performClick();
		answerPlayScreen(a);
		assertTrue(SettingsActivityTest.dialogShows(a.getString(R.string.upgrade_dialog_google_play_failed)));
		assertEquals("free", currentPlan());

		// paid on Google Play's side, but not signed with the app's key: not taken
		ShadowDialog.getLatestDialog().dismiss();
		InAppBillingService.approveNextPurchase(a);
		entry(a, "Premium").findViewById(R.id.upgrade_plan_value_button).performClick();
		dialogView(a, "choose_plan_type").findViewById(R.id.dialog_upgrade_plan_button_yearly).performClick();
		answerPlayScreen(a);
		assertTrue(SettingsActivityTest.dialogShows(a.getString(R.string.upgrade_dialog_google_play_failed)));
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals("free", currentPlan());
	}

	@Test
	public void aGlobeEggPurchaseChangesThePlanAndUnsubscribingSoftCancels() throws Exception {
		SignedInUser.signUpWithPhone("+639171234567");
		final UpgradePlanActivity a = open();

		entry(a, "Premium").findViewById(R.id.upgrade_plan_value_button).performClick();
		dialogView(a, "choose_plan_type").findViewById(R.id.dialog_upgrade_plan_button_monthly).performClick();
		SignedInUser.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "premium1".equals(currentPlan()) && a.getString(R.string.upgrade_plan_unsubscribe).equals(
						text(entry(a, "Premium"), R.id.upgrade_plan_current_plan_caption));
			}
		});
		assertEquals("egg", BriveLinCentral.getInstance().getCurrentSubscription().getBillingProvider());
		ViewGroup premium = entry(a, "Premium");
		assertEquals(a.getString(R.string.upgrade_plan_unsubscribe), text(premium, R.id.upgrade_plan_current_plan_caption));

		premium.findViewById(R.id.upgrade_plan_current_plan).performClick();
		dialogView(a, "confirm_unsubscription").findViewById(R.id.dialog_confirm_subscr_operation_button_continue).performClick();
		SignedInUser.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return BriveLinCentral.getInstance().getCurrentSubscription().isSoftCanceled()
						&& a.getString(R.string.upgrade_plan_current_plan).equals(
								text(entry(a, "Premium"), R.id.upgrade_plan_current_plan_caption));
			}
		});
		// the paid plan runs to its end
		assertEquals("premium1", currentPlan());
		assertEquals(a.getString(R.string.upgrade_plan_current_plan),
				text(entry(a, "Premium"), R.id.upgrade_plan_current_plan_caption));
	}

	@Test
	public void twoVisitsWithinADayActivateCoupon15UntilItExpires() throws Exception {
		SignedInUser.signUp(null);
		final Application app = RuntimeEnvironment.getApplication();
		// the coupon manager is a process-wide singleton: an earlier test of this JVM may have
		// registered it with its own application
		if (!registered(app, CouponManager.getInstance())) {
			app.registerReceiver(CouponManager.getInstance(), new IntentFilter("com.brivelin.android.BROADCAST_COUPON_EVENT_FIRED"));
		}
		// the first visit, two hours ago
		BriveLinCentral.putLong("last_update_visit_timestamp", System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
		open();

		// a visit counts once the screen stayed open for a while
		SignedInUser.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Thread.sleep(50);
				return CouponManager.getInstance().getActiveCoupon() != null && ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("COUPON15", BriveLinCentral.getData().user.coupons.get(0).displayId);
		CouponAlert alert = new CouponAlert();
		assertTrue(alert.isActive());
		assertEquals(app.getString(R.string.alert_coupon_main_text, 15), alert.getMainText(app.getResources()));
		assertEquals(app.getString(R.string.alert_coupon_main_text, 15), ShadowToast.getTextOfLatestToast());

		// six hours after the last visit the scheduled coupon check comes (the device clock is
		// real here: the coupons' end is moved to now instead)
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm check = null;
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
		check.operation.send();
		SignedInUser.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return BriveLinCentral.getData().user.coupons.isEmpty();
			}
		});
		assertFalse(new CouponAlert().isActive());
	}

	private static boolean registered(Application app, BroadcastReceiver receiver) {
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver() == receiver) {
				return true;
			}
		}
		return false;
	}
}
