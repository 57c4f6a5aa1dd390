/*
 * Tests the phone-number screen that comes before a Globe sign-up: numbers that fail its checks
 * get their dialog and start nothing, the SIM's line number prefills the field, and a good number
 * is normalized, stored and sent a code that then completes the sign-up. The code is read back
 * from the backend server by number, so sign-up needs no real message.
 */
package com.brivelin.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobePreSignUpActivityTest extends BackendTestBase {

	/**
	 * Builds a new screen on each call; dialogs from earlier calls stay in ShadowDialog's list,
	 * which waitForDialog tolerates by matching body text and showing state.
	 */
	private static GlobePreSignUpActivity sendCode(String number) {
		GlobePreSignUpActivity a = Robolectric.buildActivity(GlobePreSignUpActivity.class).setup().get();
		type(a, R.id.sms_validation_phone_number, number);
		a.findViewById(R.id.sms_validation_send).performClick();
		return a;
	}

	@Test
	public void aBadNumberGetsItsDialog() throws Exception {
		// A number with too few digits gets one message; text with no number at all gets another.
		sendCode("+63 917");
		waitForDialog(R.string.sms_validation_too_short);
		sendCode("call me");
		waitForDialog(R.string.sms_validation_cant_parse);
		// Neither bad number started an activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aSimNumberWithItsPlusPrefillsTheFieldWithOnePlus() {
		// The SIM line number already has its plus; the field must show it once, not with a second
		// plus added.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("+639171234567");
		GlobePreSignUpActivity a = Robolectric.buildActivity(GlobePreSignUpActivity.class).setup().get();
		assertEquals("+639171234567", ((TextView) a.findViewById(R.id.sms_validation_phone_number)).getText().toString());
	}

	@Test
	public void theSmsCodeSignsUpAGlobeUser() throws Exception {
		// The local form with spaces is rewritten into the international form in the field itself.
		GlobePreSignUpActivity a = sendCode("0917 123 4567");
		assertEquals("+639171234567", ((TextView) a.findViewById(R.id.sms_validation_phone_number)).getText().toString());
		Dialog sent = waitForDialog(R.string.sms_validation_dialog_body);
		// The normalized number is stored under phone_number by the time the sent dialog shows.
		assertEquals("+639171234567", BriveLinCentral.getString("phone_number", ""));
		// Pressing the dialog's button is what moves on to sign-up.
		sent.findViewById(R.id.dialog_button_neutral).performClick();
		Intent next = nextActivity();
		// The sign-up intent carries the GLOBE type, and the sign-up screen is built from that
		// intent below.
		assertEquals(SignUpActivity.SignUpType.GLOBE, next.getSerializableExtra(SignUpActivity.INTENT_SMART_SIGN_UP));

		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
		String email = newEmail();
		type(signUp, R.id.signup_email_edittext, email);
		type(signUp, R.id.signup_password_edittext, "secret");
		// The code is fetched from the server by the normalized number the screen sent it to.
		type(signUp, R.id.signup_smscode_edittext, server.smsCode("+639171234567"));
		signUp.findViewById(R.id.signup_button_signup).performClick();
		// A Globe sign-up goes to connections, and the user's subscription category comes back as
		// globe.
		assertEquals(ConnectionsActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertEquals(email, BriveLinCentral.getData().user.email);
		assertEquals("globe", BriveLinCentral.getData().user.subscription.getAccountCategory());
	}
}
