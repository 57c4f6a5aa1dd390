/*
 * Tests logout from the settings screen after a sign-up: it must open exactly one login screen,
 * remove the app's accounts, clear the session token, broadcast the logout and finish the settings
 * screen.
 */
package com.brivelin.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends BackendTestBase {

	@Test
	public void logoutFromTheSettingsSignsOutOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// signedUp has already consumed the intent for the screen after sign-up, so the next one
		// read is the logout's.
		signedUp();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_button_logout).performClick();

		assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(R.string.authenticator_account_type)).length);
		assertTrue(BriveLinCentral.isEmptyToken());
		assertTrue(SignUpActivityTest.hasAction(shadowOf(app).getBroadcastIntents(), "com.brivelin.android.LOGOUT"));
		assertTrue(settings.isFinishing());
		// one login screen, not two
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
