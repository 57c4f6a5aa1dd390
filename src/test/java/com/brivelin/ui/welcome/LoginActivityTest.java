/*
 * Tests the email login screen: a good login, the dialogs for bad input, a login started by the
 * system's add-account flow, and the forgot-password dialog. Users are made on the backend with
 * registered, then logIn fills and submits the form; outcomes are read from the started activity,
 * the stored session, broadcasts, dialogs or the authenticator response.
 */
package com.brivelin.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.brivelin.authentication.Authenticator;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.ui.ActionActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends BackendTestBase {

	/**
	 * intent is null for a plain launch or the add-account intent; the form is submitted at once
	 * and the result arrives later.
	 */
	private static LoginActivity logIn(Intent intent, String email, String password) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		type(a, R.id.login_email_edittext, email);
		type(a, R.id.login_password_edittext, password);
		a.findViewById(R.id.button_start).performClick();
		return a;
	}

	@Test
	public void loginOpensTheHubWithTheUserDataCollected() throws Exception {
		String email = registered("secret");
		logIn(null, email, "secret");
		assertEquals(ActionActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertEquals(email, BriveLinCentral.getData().user.email);
		// Subscription plans are fetched during login, so the list is filled by the time the hub
		// has started.
		assertFalse(BriveLinCentral.getInstance().getSubscriptionPlans().isEmpty());
		assertTrue(SignUpActivityTest.hasAction(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents(),
				"com.brivelin.android.LOGIN"));
	}

	@Test
	public void wrongFieldsAndAWrongPasswordStayOnTheLoginScreen() throws Exception {
		String email = registered("secret");
		// Each submission builds a new screen: an empty email, a malformed email and a password
		// the backend rejects each get their own dialog.
		logIn(null, "", "secret");
		waitForDialog(R.string.login_alert_empty_fields);
		logIn(null, "not-an-email", "secret");
		waitForDialog(R.string.login_alert_email_error);
		LoginActivity a = logIn(null, email, "wrong");
		waitForDialog(R.string.login_alert_no_matching);
		// After the wrong password the form is still shown, the screen stays open and no activity
		// was started.
		assertEquals(View.VISIBLE, a.findViewById(R.id.login_form).getVisibility());
		assertFalse(a.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void anAccountAddedFromTheSettingsIsAnsweredByTheLogin() throws Exception {
		// Filled by the response callback; an array so the anonymous class can write it.
		final Bundle[] answer = new Bundle[1];
		// Records onResult only; continuation and errors are ignored, so a failed login would
		// leave answer[0] null and the asserts below throw.
		AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle value) {
				answer[0] = value;
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
			}
		});
		String type = RuntimeEnvironment.getApplication().getString(R.string.authenticator_account_type);
		// Asks the app's authenticator for its add-account intent; the login built from it answers
		// the response instead of opening the hub.
		Intent intent = new Authenticator(RuntimeEnvironment.getApplication()).addAccount(response, type, null, null, null)
				.getParcelable(AccountManager.KEY_INTENT);
		String email = registered("secret");
		final Activity a = logIn(intent, email, "secret");
		// This flow starts no activity, so the wait is on the screen finishing.
		waitFor("the login to finish", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.isFinishing();
			}
		});
		// The response carries the email as account name and the stored session token as auth
		// token.
		assertEquals(email, answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(BriveLinCentral.getData().accessToken, answer[0].getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// the settings' own screen stays: no hub is started
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static void resetPassword(LoginActivity a, String email) {
		a.findViewById(R.id.login_forgot_password_textview).performClick();
		a.getSupportFragmentManager().executePendingTransactions();
		// executePendingTransactions above is needed so the fragment tagged reset exists before it
		// is looked up.
		DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("reset");
		type(dialog.getDialog(), email);
		dialog.getDialog().findViewById(R.id.reset_button_reset).performClick();
	}

	/**
	 * Fills the reset dialog's email field; overloads the base type, which takes an activity.
	 */
	private static void type(android.app.Dialog dialog, String text) {
		((TextView) dialog.findViewById(R.id.resetpassword_email_edittext)).setText(text);
	}

	private static String warning(LoginActivity a) {
		DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("reset");
		TextView box = (TextView) dialog.getDialog().findViewById(R.id.wrongEmailWarningBox);
		// Returns the warning only while the box is visible, so a hidden leftover message reads as
		// null.
		return box.getVisibility() == View.VISIBLE ? box.getText().toString() : null;
	}

	@Test
	public void forgotPasswordSendsTheResetOrSaysWhatIsWrong() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A blank email counts as empty; these checks show the warning at once, with no wait.
		resetPassword(a, " ");
		assertEquals(a.getString(R.string.ui_email_empty), warning(a));
		resetPassword(a, "not-an-email");
		assertEquals(a.getString(R.string.ui_email_wrong), warning(a));

		// A well-formed email the backend does not know gets the unknown-email dialog.
		resetPassword(a, newEmail());
		waitForDialog(R.string.forgot_password_unknown_email);

		String email = registered("secret");
		resetPassword(a, email);
		waitForDialog(R.string.resetpassword_email_sent);
		// A registered email gets the sent dialog and a reset mail in the server's outbox.
		assertTrue(server.outbox().toString(), server.outbox().contains(email + ": reset your password"));
	}
}
