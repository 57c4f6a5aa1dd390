/*
 * Creates a new account from this screen, either from the e-mail and password form (with an SMS
 * code for partner phone sign-ups) or from a Facebook sign-in. onCreate wires the views, reads the
 * AccountManager authenticator response and the sign-up type from the intent, and shows the
 * partner variant of the form when needed. A sign-up click validates the fields, then peformSignUp
 * picks an AuthResponseHandler and calls either the phone or the plain backend sign-up. The
 * handlers' onFailure maps each backend exception to a dialog; AlreadyUserException instead
 * triggers an automatic login with the same credentials. The authenticator response is shared by
 * every handler and by the login screen, and it is told the request continued on create and
 * cancelled on back.
 */
package com.brivelin.ui.welcome;

import static com.brivelin.utils.Partnerships.belongsToPartnerPreSignup;
import static com.brivelin.utils.Partnerships.couldBelongToPartnerPreSignup;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.gson.JsonElement;
import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.AccountCategory;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.network.http.BackendResponseHandler.AlreadyUserException;
import com.brivelin.network.http.BackendResponseHandler.PhoneVerificationFailedException;
import com.brivelin.network.http.BackendResponseHandler.PhoneVerificationSentFailedException;
import com.brivelin.network.http.BackendResponseHandler.UnkwonEntityException;
import com.brivelin.network.http.BackendResponseHandler.UserNoMatchException;
import com.brivelin.responsehandler.AuthResponseHandler;
import com.brivelin.ui.ActionActivity;
import com.brivelin.ui.BaseActivity;
import com.brivelin.ui.FacebookSignInController;
import com.brivelin.ui.UiUtils;
import com.brivelin.ui.widget.PFButton;
import com.brivelin.ui.widget.PFDialogProgress;
import com.brivelin.ui.widget.PFEditText;
import com.brivelin.utils.Fonts;
import com.brivelin.utils.Fonts.TypeFonts;
import com.brivelin.utils.Partnerships.Partner;
import com.brivelin.utils.Utils;
import com.brivelin.utils.abtest.current.TimelineABTest;
import com.brivelin.utils.mixpanel.Mixpanel;
import com.brivelin.utils.mixpanel.MixpanelProvider;
import com.brivelin.utils.mixpanel.MixpanelUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Facebook sign-in callbacks, the key handling and activity results are overridden from
 * BaseActivity, and the progress dialog helpers are used as inherited members.
 */
public class SignUpActivity extends BaseActivity {

	private static final String TAG = SignUpActivity.class.getSimpleName();

	/**
	 * Request code used by goLogin when the login screen is started for a result; onActivityResult
	 * matches it to close this screen once that login reports success.
	 */
	private static final int AUTHENTICATION_LOGINSCREEN_RESULT = 65281;

	/**
	 * Firstname put to the server when the user signs up with their e-mail
	 * address.
	 */
	private static final String EMPTY_FIRST_NAME = "";
	/**
	 * Lastname put to the server when the user signs up with their e-mail
	 * address.
	 */
	private static final String EMPTY_LAST_NAME = "";

	private PFEditText mEmail;
	private PFEditText mPassword;
	/**
	 * Set to this activity in onCreate; the failure handlers use it to get the Mixpanel instance,
	 * so it is null until onCreate has run.
	 */
	private Context myContext = null;
	/**
	 * Null when the screen was not opened through AccountManager; every use checks for null first,
	 * so the authenticator calls are simply skipped in that case.
	 */
	private AccountAuthenticatorResponse accountAuthenticatorResponse;

	@Override
	public void facebookSignInSuccess() {
		// When no valid Facebook user is available the method does nothing: no progress dialog, no
		// backend call and no error dialog.
		GraphUser user = FacebookSignInController.getValidUser();
		if (user != null) {
			showProgressDialog();
			Context appContext = getApplicationContext();
			// A new handler is created for every sign-in; on success it moves to ActionActivity
			// and passes along the authenticator response so the caller can be completed.
			this.signupFacebookResponse = new SignupFacebookResponse(accountAuthenticatorResponse, appContext, this, ActionActivity.class);

			// Start the signup process
			String accountCategory = chooseAccountCategory();
			logSignup("facebook user", accountCategory);

			// The user id is sent as a string together with the access token of the active
			// Facebook session, which is read here and assumed to exist after a successful
			// sign-in.
			BriveLinRestClient.signupWithFacebook(getApplicationContext(), "facebook", String.valueOf(user.getId()), Session.getActiveSession().getAccessToken(), user.getUsername(),
					user.getName(), accountCategory, signupFacebookResponse);
		}
	}

	@Override
	public void facebookSignInFault() {
		// The reason is " @ " followed by the top stack frame of a fresh Throwable, which records
		// this method as the failure point rather than an actual cause.
		MixpanelProvider.getAndroid(getApplicationContext()).trackEvent("signup_fail", "Auth Service", "Facebook", "Reason", " @ "
				+ new Throwable().getStackTrace()[0]);
		UiUtils.presentDialog(this, R.string.ui_dialog_error, R.string.loging_alert_facebook_failed, R.string.login_alert_continue);
	}

	@Override
	public void facebookSignInCanceled() {
		// The base handling runs first; only the tracking event is added here.
		super.facebookSignInCanceled();
		MixpanelProvider.getAndroid(this).trackEvent("login_facebook_cancel");
	}

	/**
	 * Processes the responses of the backend to the Facebook sign up.
	 */
	private AuthResponseHandler signupFacebookResponse;

	/**
	 * Key of the intent extra that onCreate reads as a SignUpType; any other value type under this
	 * key is ignored.
	 */
	public static final String INTENT_SMART_SIGN_UP = "intent_general_sign_up";

	/**
	 * Expresses the ways a user can sign up.
	 */
	public enum SignUpType {
		DEFAULT,
		/**
		 * Turns on the SMS-code form even when the partner check before sign-up did not detect
		 * Partner.GLOBE.
		 */
		GLOBE
	}

	private static final SignUpType DEFAULT_SIGN_UP_TYPE = SignUpType.DEFAULT;

	/**
	 * Fixed once in onCreate and read by shouldConfigureForGlobe each time that method is called.
	 */
	private SignUpType signUpType = DEFAULT_SIGN_UP_TYPE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		// Intercept the accountAuthenticatorResponse parcelable
		accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		// Reports to AccountManager that the request is still being handled by this screen.
		sendUpdateAuthenticatorCallback();

		myContext = this;
		/* Components loading */
		mEmail = (PFEditText) findViewById(R.id.signup_email_edittext);
		mPassword = (PFEditText) findViewById(R.id.signup_password_edittext);
		// Starts the sign-up for any editor action that has no key event or is a key press; key
		// releases return false so the second event of a key stroke does not sign up twice.
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (null == event || event.getAction() == KeyEvent.ACTION_DOWN) {
					if (null == event || event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						// do nothing for now
					}
					onSignUpClick();
					return true;
				}
				return false;
			}
		});
		// The whole area toggles the checkbox by hand: the old checked state picks the new input
		// type, then the box is flipped. Changing the input type can change the typeface, so the
		// regular font is applied again.
		findViewById(R.id.signup_show_password_area).setOnClickListener(new OnClickListener() {

			CheckBox showPassword = (CheckBox) findViewById(R.id.signup_show_password_checkbox);

			@Override
			public void onClick(View view) {
				boolean showsPassword = showPassword.isChecked();
				if (!showsPassword) {
					mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				Fonts fonts = Fonts.getInstance(getApplicationContext());
				mPassword.setTypeface(fonts.getFont(TypeFonts.REGULAR));
				showPassword.setChecked(!showsPassword);
			}
		});
		// copy email if instructed to do so
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("candidate")) {
			mEmail.setText(getIntent().getExtras().getString("candidate"));
		}
		View mLFacebookButton = findViewById(R.id.signup_button_facebook);
		/* Listeners */
		mLFacebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MixpanelProvider.getAndroid(getApplicationContext()).trackEvent("signup_click", "Auth Service", "Facebook");
				// The outcome returns through facebookSignInSuccess, facebookSignInFault or
				// facebookSignInCanceled.
				FacebookSignInController.callFacebookLogin(SignUpActivity.this);
			}
		});
		PFButton mSignUpButton = (PFButton) findViewById(R.id.signup_button_signup);
		mSignUpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSignUpClick();
			}
		});
		TextView mLogin = (TextView) findViewById(R.id.text_login);
		mLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goLogin();
			}
		});

		// Let the category of the account be chosen by hand when debugging subscriptions
		if (BriveLinConfig.BACKEND.isDebugSubscriptions()) {
			findViewById(R.id.signup_debug_category_chooser_box).setVisibility(View.VISIBLE);

			final List<String> categoryIds = new ArrayList<String>();
			categoryIds.add("");
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryIds);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			Spinner spinner = (Spinner) findViewById(R.id.signup_debug_category_spinner);
			spinner.setAdapter(adapter);

			// The categories arrive asynchronously; adapter changes are posted to the UI thread
			// because the adapter backs a visible spinner. Only onSuccess adds entries, so without
			// a response the list keeps just the empty entry.
			BriveLinRestClient.getAccountCategories(new BackendResponseHandler() {
				@Override
				public void onSuccess(JsonElement response) {
					final ArrayList<AccountCategory> categories = AccountCategory.parseList(response);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (AccountCategory oneCategory : categories) {
								adapter.add(oneCategory.getCategoryId());
							}
							adapter.notifyDataSetChanged();
						};
					});
				};
			});
		}

		// Read the sign up type from the intent
		signUpType = DEFAULT_SIGN_UP_TYPE;
		// signUpType was reset to the default just before, so a missing extra or one of another
		// type leaves DEFAULT in place.
		Intent intent = getIntent();
		Serializable intentValue = intent.getSerializableExtra(INTENT_SMART_SIGN_UP);
		if (intentValue != null && intentValue instanceof SignUpType) {
			signUpType = (SignUpType) intentValue;
		}

		/*
		 * Customize the sign up experience in the partner context.
		 */
		if (shouldConfigureForGlobe()) {
			// The two customizations never both run, because manual partner selection requires
			// that the GLOBE configuration is off.
			customizeForGlobe();
		}
		if (shouldAllowManualPartnerSelection()) {
			customizeForPhilippines();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the intent makes later getIntent calls see the new extras; only the
		// authenticator response is read again, while the sign-up type and the prefilled e-mail
		// keep their earlier values.
		setIntent(intent);

		// Intercept the updated accountAuthenticatorResponse parcelable
		accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		sendUpdateAuthenticatorCallback();
	}

	private void sendErrorAuthenticatorCallback() {
		if (accountAuthenticatorResponse != null) {
			// Reports the request as cancelled with AccountManager.ERROR_CODE_CANCELED so the
			// waiting caller is released when the user leaves with back.
			accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "cancel");
		}
	}

	private void sendUpdateAuthenticatorCallback() {
		if (accountAuthenticatorResponse != null) {
			accountAuthenticatorResponse.onRequestContinued();
		}
	}

	private boolean shouldConfigureForGlobe() {
		// True when the pre-signup partner check matches Partner.GLOBE or when the intent asked
		// for the GLOBE sign-up type; it is evaluated afresh in onCreate, peformSignUp and
		// chooseAccountCategory.
		return belongsToPartnerPreSignup(this, Partner.GLOBE) || (signUpType == SignUpType.GLOBE);
	}

	private boolean shouldAllowManualPartnerSelection() {
		// Offers the manual switch only to users who might belong to Partner.GLOBE but are not
		// already configured for it.
		return (!shouldConfigureForGlobe()) && couldBelongToPartnerPreSignup(this, Partner.GLOBE);
	}

	private boolean customizeForPhilippines() {
		// Shows the link that leads to SMS verification; the method returns false whatever
		// happens.
		View isGlobeView = findViewById(R.id.text_is_a_globe);
		isGlobeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goSmsVerification();
			}
		});
		isGlobeView.setVisibility(View.VISIBLE);
		return false;
	}

	/**
	 * Adjust the appearance and config of this activity for people coming from
	 * the SMS verification sign up flow.
	 */
	private void customizeForGlobe() {
		// Shows the SMS code field and focuses it, since the code is required by the phone sign-up
		// in peformSignUp.
		findViewById(R.id.signup_smscode).setVisibility(View.VISIBLE);
		findViewById(R.id.signup_smscode_edittext).requestFocus();

		// Hides the Facebook option, its separator and the partner link, leaving only the e-mail,
		// password and SMS code path.
		findViewById(R.id.or_separator).setVisibility(View.GONE);
		findViewById(R.id.signup_button_facebook).setVisibility(View.GONE);
		findViewById(R.id.text_is_a_globe).setVisibility(View.GONE);

		Button resendSmsButton = (Button) findViewById(R.id.signup_go_back_to_sms_verification);
		resendSmsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MixpanelProvider.getAndroid(getApplicationContext()).trackEvent("event_signup_resend_sms_click");
				goSmsVerification();
			}
		});
	}

	private void goSmsVerification() {
		// Replaces this screen with the SMS verification screen, flagging that it was opened from
		// sign-up; the system animation is suppressed by the flag and replaced by the slide
		// transition.
		Intent intent = new Intent(this, GlobePreSignUpActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("intent_comes_from_signup", true);
		this.startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		this.finish();
	}

	private void onSignUpClick() {
		// Both values are trimmed before validation and before being sent, so surrounding spaces
		// in the password are not part of the account password.
		String email = mEmail.getText().toString().trim();
		String password = mPassword.getText().toString().trim();
		boolean allFieldsAreOk = checkFields(email, password);
		if (allFieldsAreOk) {
			MixpanelProvider.getAndroid(getApplicationContext()).trackEvent("signup_click", "Auth Service", "Backend");

			// E-mail sign-up sends empty first and last names.
			peformSignUp(email, password, EMPTY_FIRST_NAME, EMPTY_LAST_NAME);
		}
	}

	private void goLogin() {
		MixpanelProvider.getAndroid(this).trackEvent("signup_login_click");

		Intent intent = new Intent(this, LoginActivity.class);
		// When an authenticator response exists it is handed to the login screen, which is started
		// for a result so a successful login can also close this screen; otherwise the login
		// screen is started plainly.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// Give the intent a chance to process the end result
		if (accountAuthenticatorResponse != null) {
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, accountAuthenticatorResponse);
			startActivityForResult(intent, AUTHENTICATION_LOGINSCREEN_RESULT);
		} else {
			startActivity(intent);
		}

		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// First let's try to handle this message first of all
		if (accountAuthenticatorResponse != null && AUTHENTICATION_LOGINSCREEN_RESULT == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				finish();
			}
		} else {
			// Chain the call
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Checks run in order: both fields non-empty, e-mail format, then a password of at least 4
	 * characters. For example a valid e-mail with password "abc" shows the short password dialog
	 * and returns false; each failure shows exactly one dialog.
	 */
	private boolean checkFields(String email, String password) {
		boolean checkResult = false;
		if (email.length() != 0 && password.length() != 0) {
			boolean checkEmail = Utils.checkEmail(email);
			if (!checkEmail) {
				UiUtils.presentDialog(this, R.string.login_alert_title_error, R.string.login_alert_email_error, R.string.login_alert_continue);
			} else {
				if (password.length() < 4) {
					UiUtils.presentDialog(this, R.string.login_alert_title_error, R.string.login_alert_password_short, R.string.login_alert_continue);
				} else {
					checkResult = true;
				}
			}
		} else {
			UiUtils.presentDialog(this, R.string.login_alert_title_error, R.string.login_alert_empty_fields, R.string.login_alert_continue);
		}
		return checkResult;
	}

	/**
	 * Processes the responses of the backend to the e-mail sign up.
	 */
	private AuthResponseHandler signupBackendResponse;

	/**
	 * Starts a signup process.
	 * 
	 * @param email
	 *            A valid e-mail address.
	 * @param password
	 *            The password of the new account.
	 * @param firstname
	 *            The first name of the user.
	 * @param lastname
	 *            The last name of the user.
	 */
	private void peformSignUp(String email, String password, String firstname, String lastname) {
		// The loading dialog stays up until a handler's failure path hides it or the success path
		// moves on.
		dLoadProgress = PFDialogProgress.show(this, null, getString(R.string.loading), true, false);

		// The boolean resource picks the destination after a successful sign-up:
		// ConnectionsActivity, or ActionActivity with an extra SIGNUP broadcast once data
		// collection is done.
		if (getResources().getBoolean(R.bool.has_connections)) {
			signupBackendResponse = new SignupBackendResponse(password, accountAuthenticatorResponse, getApplicationContext(), this, ConnectionsActivity.class);
		} else {
			// Tell listeners that a new user has entered the system
			signupBackendResponse = new SignupBackendResponse(password, accountAuthenticatorResponse, getApplicationContext(), this, ActionActivity.class) {
				@Override
				protected void onDoneCollecting() {
					super.onDoneCollecting();
					Utils.sendBroadcast(BriveLinApplication.getInstance(), "com.brivelin.android.SIGNUP");
				}
			};
		}

		// Start the signup process
		String accountCategory = chooseAccountCategory();
		logSignup(email, accountCategory);

		if (shouldConfigureForGlobe()) {
			// The phone sign-up sends the typed SMS code untrimmed together with the phone number,
			// verification key and version stored earlier in BriveLinCentral, falling back to ""
			// and 0 when they were never stored.
			String phoneVerificationCode = ((EditText) findViewById(R.id.signup_smscode_edittext)).getText().toString();
			String phoneNumber = BriveLinCentral.getString("phone_number", "");
			String verificationKey = BriveLinCentral.getString("phone_verification_key", "");
			int verificationVersion = BriveLinCentral.getInt("phone_verification_version", 0);

			BriveLinRestClient.signupWithPhone(getApplicationContext(), email, password, firstname, lastname, accountCategory, phoneNumber, phoneVerificationCode,
					verificationKey, verificationVersion, signupBackendResponse);
		} else {
			BriveLinRestClient.signup(getApplicationContext(), email, password, firstname, lastname, accountCategory, signupBackendResponse);
		}
	}

	private void logSignup(String user, String accountCategory) {
		Context context = getBaseContext();
		// For example the Facebook path with no category logs "Sign up facebook user in the
		// account category <default>"; the toast appears only in debug subscription mode and only
		// for a non-empty category.
		String notice = "Sign up " + user + " in the account category " + (TextUtils.isEmpty(accountCategory) ? "<default>" : accountCategory);
		if (BriveLinConfig.BACKEND.isDebugSubscriptions() && !TextUtils.isEmpty(accountCategory)) {
			Toast.makeText(context, notice, Toast.LENGTH_LONG).show();
		}
		Log.i(TAG, notice);
	}

	/**
	 * @return The {@link AccountCategory} identifier which the created account
	 *         belongs to: the main category of the partner, the category of
	 *         the timeline test, or the one selected in the debug spinner.
	 */
	private String chooseAccountCategory() {
		String timelineTestCategory;
		// Precedence: Partner.GLOBE configuration, then the pre-signup match for the second
		// partner, then the timeline A/B test; a debug selection overrides all of them.
		if (shouldConfigureForGlobe()) {
			timelineTestCategory = Partner.GLOBE.getMainAccountCategory();
		} else if (belongsToPartnerPreSignup(this, Partner.AIRTEL)) {
			timelineTestCategory = Partner.AIRTEL.getMainAccountCategory();
		} else {
			timelineTestCategory = TimelineABTest.timelineTestCategory(getApplicationContext());
		}

		if (BriveLinConfig.BACKEND.isDebugSubscriptions()) {
			Spinner spinner = (Spinner) findViewById(R.id.signup_debug_category_spinner);
			// The adapter always holds the initial empty entry, so a selection exists and "" means
			// no override.
			String overwritenTimelineTestCategory = (String) spinner.getSelectedItem();
			if (!overwritenTimelineTestCategory.equals("")) {
				Log.d(TAG, "Override the category " + timelineTestCategory + " by the selected one: " + overwritenTimelineTestCategory);
				timelineTestCategory = overwritenTimelineTestCategory;
			}
		}

		Log.i(TAG, "Account category: " + timelineTestCategory);

		return timelineTestCategory;
	}

	/**
	 * This class processes the information that we can gather from Facebook in
	 * order to create an account at the server side and thus be able to mix it
	 * with BriveLin supported activities like liking, tagging, tracking,
	 * owning content, etc.
	 */
	private final class SignupFacebookResponse extends AuthResponseHandler {

		/**
		 * Forwards the authenticator response, context, caller and destination unchanged to
		 * AuthResponseHandler.
		 */
		SignupFacebookResponse(AccountAuthenticatorResponse accountAuthenticatorResponse, Context applicationContext, BaseActivity callerActivity,
				Class<? extends Activity> moveTo) {
			super(accountAuthenticatorResponse, applicationContext, callerActivity, moveTo);
		}

		@Override
		protected void onSuccessExtensionOnGuiThreadBeforeSession() {
			MixpanelProvider.getAndroid(getApplicationContext()).trackEvent("signup_success", "Auth Service", "BackendAfterFacebook");
		}

		@Override
		protected void onSuccessExtensionOnGuiThreadAfterSession() {
			Utils.sendBroadcast(SignUpActivity.this, "com.brivelin.android.SIGNUP");
			MixpanelUtil.trackNewBornInMixpanel(getApplicationContext(), "BackendAfterFacebook");
		}

		@Override
		public void onFailure(Throwable e) {
			super.onFailure(e);

			Log.e(TAG, "Failed to sign up with the backend after Facebook", e);

			MixpanelProvider.getAndroid(getApplicationContext()).trackEvent("signup_fail", "Auth Service", "BackendAfterFacebook", "Reason",
					e.getClass().getSimpleName() + " @ " + new Throwable().getStackTrace()[0]);

			if (SignUpActivity.this != null) {
				hideProgressDialog();

				Mixpanel mixpanel = MixpanelProvider.getAndroid(myContext);

				// Unknown entity and already registered e-mail get specific dialogs; any other
				// exception is reported with its message, or a fixed text when the message is
				// empty, and shows the generic error dialog.
				if (e instanceof UnkwonEntityException) {
					Log.e(TAG, "Not a user... can we not sign up with FB or what?");
					UiUtils.presentDialog(SignUpActivity.this, R.string.login_alert_title_error, R.string.signup_alert_unknown_facebook_user, R.string.login_alert_continue);
				} else if (e instanceof AlreadyUserException) {
					Log.w(TAG, "E-mail address already registered");
					UiUtils.presentDialog(SignUpActivity.this, R.string.login_alert_title_error, R.string.signup_alert_facebook_email_address_already_registered,
							R.string.login_alert_continue);
				} else {
					Log.e(TAG, "Unknown exception. Used to be hidden under a network exception", e);
					String errorMessage = e.getMessage();
					if (TextUtils.isEmpty(errorMessage)) {
						errorMessage = "No message has been provided for this exception.";
					}
					mixpanel.trackNastyError("signup", errorMessage);
					UiUtils.presentDialog(SignUpActivity.this, R.string.login_alert_title_error, R.string.login_alert_error_unexpected, R.string.login_alert_continue);
				}
			}
		}

	}

	/**
	 * This class processes the responses of the backend to a sign up with an
	 * e-mail address and a password, logging in instead when the user already
	 * exists.
	 */
	private class SignupBackendResponse extends AuthResponseHandler {

		/**
		 * Kept so the automatic login after an AlreadyUserException can reuse the same password.
		 */
		private final String password;

		public SignupBackendResponse(String password, AccountAuthenticatorResponse accountAuthenticatorResponse, Context applicationContext, BaseActivity callerActivity,
				Class<? extends Activity> moveToWhenDoneCollecting) {
			super(password, accountAuthenticatorResponse, applicationContext, callerActivity, moveToWhenDoneCollecting);
			this.password = password;
		}

		@Override
		protected void onSuccessExtensionOnGuiThreadBeforeSession() {
			MixpanelProvider.getAndroid(getApplicationContext()).trackEvent("signup_success", "Auth Service", "Backend");
		}

		@Override
		protected void onSuccessExtensionOnGuiThreadAfterSession() {
			MixpanelUtil.trackNewBornInMixpanel(getApplicationContext(), "Backend");
		}

		@Override
		public void onFailure(Throwable e) {
			super.onFailure(e);

			Log.e(TAG, "Failed to sign up after the backend response", e);

			Context applicationContext = getApplicationContext();
			// Unlike the other handlers, the reason holds only the stack frame, not the exception
			// class name.
			MixpanelProvider.getAndroid(applicationContext).trackEvent("signup_fail", "Auth Service", "Backend", "Reason", " @ " + new Throwable().getStackTrace()[0]);

			if (SignUpActivity.this != null) {

				hideProgressDialog();

				Mixpanel mixpanel = MixpanelProvider.getAndroid(myContext);
				// Computed before the type checks because most branches report it; an empty
				// message is replaced by a fixed text.
				String errorMessage = e.getMessage();
				if (TextUtils.isEmpty(errorMessage)) {
					errorMessage = "No message has been provided for this exception.";
				}

				// Display the error to the user in a way adapted to the problem
				if (e instanceof AlreadyUserException) {
					Log.w(TAG, "Already a user");
					// Automate the process of logging in from here
					LoginFromSignupBackendResponse responseHandler = new LoginFromSignupBackendResponse(password, SignUpActivity.this.accountAuthenticatorResponse, applicationContext,
							SignUpActivity.this, ActionActivity.class);
					// The login reads the current field contents rather than the trimmed values
					// that were sent for sign-up, and moves to ActionActivity on success.
					BriveLinRestClient.auth(SignUpActivity.this, mEmail.getText().toString(), mPassword.getText().toString(), responseHandler);
				} else if (e instanceof PhoneVerificationSentFailedException) {
					Log.w(TAG, "The phone verification failed to be sent");
					mixpanel.trackNastyError("signupWithPhoneTwilio", errorMessage);
					UiUtils.presentDialog(SignUpActivity.this, R.string.login_alert_title_error, R.string.login_alert_error_verification_sent_failed, R.string.login_alert_continue);
				} else if (e instanceof PhoneVerificationFailedException) {
					Log.w(TAG, "The phone verification failed");
					mixpanel.trackNastyError("signupWithPhone", errorMessage);
					UiUtils.presentDialog(SignUpActivity.this, R.string.login_alert_title_error, R.string.login_alert_error_verification_failed, R.string.login_alert_continue);
				} else if (e instanceof UserNoMatchException) {
					Log.w(TAG, "This phone number is already registered as a user");
					mixpanel.trackNastyError("phoneAlreadyInUse", errorMessage);
					UiUtils.presentDialog(SignUpActivity.this, R.string.login_alert_title_error, R.string.signup_alert_phone_number_already_in_use,
							R.string.signup_alert_go_to_login, new OnClickListener() {
								@Override
								public void onClick(View v) {
									goLogin();
								}
							});
				} else {
					Log.e(TAG, "Unknown exception. Used to be hidden under a network exception", e);

					mixpanel.trackNastyError("signup", errorMessage);
					UiUtils.presentDialog(SignUpActivity.this, R.string.login_alert_title_error, R.string.login_alert_error_unexpected, R.string.signup_alert_go_to_login);
				}
			}
		}

	}

	/**
	 * Handles the automatic login started when sign-up reports the user already exists; on success
	 * it broadcasts LOGIN, and on failure it shows the "already" message.
	 */
	private final class LoginFromSignupBackendResponse extends AuthResponseHandler {

		public LoginFromSignupBackendResponse(String password, AccountAuthenticatorResponse accountAuthenticatorResponse, Context applicationContext, BaseActivity callerActivity,
				Class<? extends Activity> moveToWhenDoneCollecting) {
			super(password, accountAuthenticatorResponse, applicationContext, callerActivity, moveToWhenDoneCollecting);
		}

		@Override
		protected void onSuccessExtensionOnGuiThreadAfterSession() {
			MixpanelProvider.getAndroid(getApplicationContext()).trackEvent("login_success", "Auth Service", "Backend");
		}

		@Override
		protected void onSuccessExtension() {
			// The LOGIN broadcast is sent after the base success handling has run.
			super.onSuccessExtension();
			Utils.sendBroadcast(SignUpActivity.this, "com.brivelin.android.LOGIN");
		}

		@Override
		public void onFailure(Throwable e) {
			super.onFailure(e);

			Log.e(TAG, "Failed to log in after the signup attempt", e);

			MixpanelProvider.getAndroid(getApplicationContext()).trackEvent("login_fail", "Auth Service", "Backend", "Reason",
					e.getClass().getSimpleName() + " @ " + new Throwable().getStackTrace()[0]);

			if (SignUpActivity.this != null) {
				hideProgressDialog();
				UiUtils.presentDialog(SignUpActivity.this, R.string.login_alert_title_error, R.string.login_alert_already, R.string.login_alert_continue);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back notifies the authenticator of the cancellation before the base class handles the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendErrorAuthenticatorCallback();
		}
		return super.onKeyDown(keyCode, event);
	}

}
