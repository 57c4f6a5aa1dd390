/*
 * Tests the welcome slides: from the last slide the try-it-for-free button opens sign-up, or the
 * SMS number screen when the SIM operator code is set, and a session already stored skips the
 * slides for the hub. Nothing here calls the backend, so the class does not extend the backend
 * base, but it clears stored data after each test the same way.
 */
package com.brivelin.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.Skeleton;
import com.brivelin.ui.ActionActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeSlideActivityTest {

	@After
	public void signOut() {
		BriveLinCentral.removeData();
	}

	/** Swipes to the last slide and taps "try it for free"; returns the activity started next. */
	private static String tryItForFree() {
		WelcomeSlideActivity a = Robolectric.buildActivity(WelcomeSlideActivity.class).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.welcome_pager);
		// Four slides; the loop moves to pages 1 through 3, idling after each so the pager lays
		// out the pages around the current one.
		assertEquals(4, pager.getAdapter().getCount());
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View button = null;
		// The button sits inside one slide's view, so the pager's children are searched; if none
		// holds it, button stays null and the click throws.
		for (int i = 0; i < pager.getChildCount() && button == null; i++) {
			button = pager.getChildAt(i).findViewById(R.id.button_try_it_for_free);
		}
		button.performClick();
		// The click starts the next screen without any wait, so the intent is read straight from
		// the activity's shadow.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void lastSlideLeadsToSignUp() {
		assertEquals(SignUpActivity.class.getName(), tryItForFree());
	}

	@Test
	public void lastSlideLeadsAGlobeSimToSmsVerification() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Sets the SIM operator code on the telephony shadow; with it the button leads to the SMS
		// screen instead of sign-up.
		shadowOf(tm).setSimOperator("51502");
		assertEquals(GlobePreSignUpActivity.class.getName(), tryItForFree());
	}

	@Test
	public void aStoredSessionGoesStraightToTheHub() {
		// A minimal stored session: a token, an empty storage object and a user with no services
		// or devices.
		BriveLinCentral.setData(new Gson().fromJson("{\"accessToken\":\"t\",\"storage\":{},"
				+ "\"user\":{\"userId\":7,\"email\":\"ann@example.com\",\"services\":[],\"devices\":[]}}", Skeleton.class));
		// Only create is run: the redirect to the hub happens there, and the activity finishes
		// itself.
		WelcomeSlideActivity a = Robolectric.buildActivity(WelcomeSlideActivity.class).create().get();
		assertEquals(ActionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
