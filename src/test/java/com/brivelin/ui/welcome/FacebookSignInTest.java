/*
 * Tests the Facebook button on the login screen in three cases: a Facebook user with no account
 * goes to sign-up with the email prefilled and completes it, one whose Facebook id is already
 * linked on the backend logs straight in, and a sign-in with no Facebook user shows the failure
 * dialog. The Facebook side is faked through Session.setSignedInUser and reset after each test.
 * facebookUser is also used by ConnectionsActivityTest.
 */
package com.brivelin.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.ui.ActionActivity;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest extends BackendTestBase {

	/**
	 * Builds a Graph user from a field map; the id is taken from the clock so each call is a
	 * Facebook account the backend has never seen, while username is fixed, which the sign-up
	 * test's expected email depends on.
	 */
	static GraphUser facebookUser(String email) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("id", String.valueOf(System.nanoTime()));
		fields.put("username", "ann.fb");
		fields.put("name", "Ann Example");
		fields.put("first_name", "Ann");
		fields.put("last_name", "Example");
		fields.put("email", email);
		return new GraphUser(fields);
	}

	@After
	public void signOutOfFacebook() {
		Session.setSignedInUser(null);
		Session.setActiveSession(null);
	}

	@Test
	public void anUnknownUserIsTakenToSignUpAndFinishesIt() throws Exception {
		String email = newEmail();
		Session.setSignedInUser(facebookUser(email));
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		login.get().findViewById(R.id.login_button_facebook).performClick();
		Intent next = nextActivity();
		// An unknown Facebook user is sent to sign-up rather than logged in.
		assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
		// gone, as the finished screen is: its Facebook receiver with it
		login.pause().stop().destroy();
		// The sign-up screen is built from the very intent the login started, so its extras carry
		// the prefilled email.
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
		assertEquals(email, ((TextView) signUp.findViewById(R.id.signup_email_edittext)).getText().toString());

		signUp.findViewById(R.id.signup_button_facebook).performClick();
		assertEquals(ActionActivity.class.getName(), nextActivity().getComponent().getClassName());
		// The expected email matches the fixed username from facebookUser, not the email prefilled
		// in the form.
		assertEquals("ann.fb@facebook.com", BriveLinCentral.getData().user.email);
	}

	@Test
	public void aKnownUserLogsIn() throws Exception {
		// a user who connected this Facebook account on another device
		String email = newEmail();
		// Registers the account as another device would and keeps the answer's data object for its
		// access token and user id.
		JsonObject data = JsonParser.parseString(post("users", "username=" + email + "&password=secret"))
				.getAsJsonObject().getAsJsonObject("data");
		GraphUser fb = facebookUser(email);
		// Links this Facebook id to the account under the new user's own token, so the login below
		// finds it.
		post(data.get("accessToken").getAsString(), "users/" + data.getAsJsonObject("user").get("userId").getAsLong() + "/services",
				"serviceName=facebook&serviceUserId=" + fb.getId() + "&accessToken=old");
		Session.setSignedInUser(fb);

		Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.login_button_facebook).performClick();
		assertEquals(ActionActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertEquals(email, BriveLinCentral.getData().user.email);
		// A known Facebook user goes to the hub and sends the login broadcast, not the sign-up
		// one.
		assertTrue(SignUpActivityTest.hasAction(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents(),
				"com.brivelin.android.LOGIN"));
	}

	@Test
	public void aRefusedSignInShowsItsDialog() throws Exception {
		// No Facebook user is set here and the @After cleared any earlier one, so the sign-in is
		// refused.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_button_facebook).performClick();
		waitForDialog(R.string.loging_alert_facebook_failed);
	}
}
