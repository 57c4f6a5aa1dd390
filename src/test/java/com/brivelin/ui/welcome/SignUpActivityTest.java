/*
 * Tests the email sign-up screen: a new email creates the account and goes to connections, each
 * bad field gets its dialog, and an email already registered logs in instead. hasAction is the
 * broadcast check the other welcome tests reuse.
 */
package com.brivelin.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.ui.ActionActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest extends BackendTestBase {

	/**
	 * Builds a new screen, fills email and password and submits; the result arrives
	 * asynchronously.
	 */
	private static SignUpActivity signUp(String email, String password) {
		SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		type(a, R.id.signup_email_edittext, email);
		type(a, R.id.signup_password_edittext, password);
		a.findViewById(R.id.signup_button_signup).performClick();
		return a;
	}

	@Test
	public void signUpCreatesTheAccountAndOpensConnections() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String email = newEmail();
		signUp(email, "secret");
		assertEquals(ConnectionsActivity.class.getName(), nextActivity().getComponent().getClassName());

		// Sign-up adds exactly one account of the app's type, named by the email.
		Account[] accounts = AccountManager.get(app).getAccountsByType(app.getString(R.string.authenticator_account_type));
		assertEquals(1, accounts.length);
		assertEquals(email, accounts[0].name);
		assertFalse(BriveLinCentral.isEmptyToken());
		assertEquals(email, BriveLinCentral.getData().user.email);
		// the backend has the user: a login with the same password passes
		assertTrue(post("auth", "username=" + email + "&password=secret").contains("\"status\":0"));
	}

	@Test
	public void eachWrongFieldGetsItsDialog() throws Exception {
		// Empty email, malformed email and a three-character password each get their dialog; the
		// last uses a fresh email so only the password is wrong.
		signUp("", "secret");
		waitForDialog(R.string.login_alert_empty_fields);
		signUp("not-an-email", "secret");
		waitForDialog(R.string.login_alert_email_error);
		signUp(newEmail(), "abc");
		waitForDialog(R.string.login_alert_password_short);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aRegisteredEmailLogsInInstead() throws Exception {
		// Signing up with a registered email and its right password goes to the hub, not
		// connections, and sends the login broadcast.
		String email = registered("secret");
		signUp(email, "secret");
		assertEquals(ActionActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertEquals(email, BriveLinCentral.getData().user.email);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertTrue(sent.toString(), hasAction(sent, "com.brivelin.android.LOGIN"));
	}

	/**
	 * Linear scan returning on the first match; false for an empty list, and intents with no
	 * action never match since equals with null is false.
	 */
	static boolean hasAction(List<Intent> intents, String action) {
		for (Intent i : intents) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}
}
