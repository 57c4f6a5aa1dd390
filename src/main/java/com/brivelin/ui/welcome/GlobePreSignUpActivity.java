/*
 * Shows the device's phone number, normalizes it to E.164 with the Philippines as the default
 * region, checks it locally, and then asks the backend to send an SMS verification code.
 * sendSmsCode drives the flow: formatPhoneNumber rewrites the on-screen number,
 * isCorrectPhoneNumber either accepts it or shows its own error dialog, and only an accepted
 * number reaches BriveLinRestClient. On success the number, verification key and version are
 * stored through BriveLinCentral, and confirming the dialog opens sign-up with the GLOBE type. The
 * comesFromSignup flag, read once in onCreate, controls the extra sign-up link and what Back does.
 * Every outcome is sent as an analytics event.
 */
package com.brivelin.ui.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.ValidationResult;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.PhoneVerificationKey;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.ui.BaseActivity;
import com.brivelin.ui.UiUtils;
import com.brivelin.ui.welcome.SignUpActivity.SignUpType;
import com.brivelin.utils.mixpanel.MixpanelProvider;

public class GlobePreSignUpActivity extends BaseActivity {
	private static final String TAG = GlobePreSignUpActivity.class
			.getSimpleName();
	// The region 'PH' is for the Philippines
	private static final String PHILIPPINES_REGION_CODE = "PH";
	/**
	 * A single parser instance is shared by formatPhoneNumber and isCorrectPhoneNumber, so both
	 * read the text with the same default region.
	 */
	private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

	// Indicates whether it comes from the SignUpActivity
	private boolean comesFromSignup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_globe_pre_signup);

		// Setting up the OnClickListeners
		((TextView) findViewById(R.id.text_login))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						goLogin();
					}
				});

		// Setting the phone number
		String phoneNumber = BriveLinCentral.getPhoneNumber(this);
		// The number is shown exactly as BriveLinCentral returns it; it is normalized only when
		// sendSmsCode runs, which writes the E.164 form back into this same view.
		Log.d(TAG, "Set the phone number as read from the SIM card: "
				+ phoneNumber);
		((TextView) findViewById(R.id.sms_validation_phone_number))
				.setText(phoneNumber);

		// Checking if it comes from the SignUp
		comesFromSignup = getIntent().getBooleanExtra(INTENT_COMES_FROM_SIGNUP,
				false);
		// The extra defaults to false, so a launch without it keeps the link hidden and leaves
		// Back with its default behaviour.
		if (comesFromSignup) {
			// Set the link visible
			findViewById(R.id.text_not_a_globe).setVisibility(View.VISIBLE);
			findViewById(R.id.text_not_a_globe).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// This leaves the SMS path, reopens sign-up in DEFAULT mode and
							// finishes this screen.
							goSignup(SignUpType.DEFAULT);
						}
					});
		}
	}

	/**
	 * Package-private key, so other activities in this package can set it on the intent that
	 * onCreate reads.
	 */
	static final String INTENT_COMES_FROM_SIGNUP = "intent_comes_from_signup";

	/**
	 * onClick event handler
	 * 
	 * @param v
	 */
	public void sendSmsCode(View v) {
		TextView phoneNumberTextView = (TextView) findViewById(R.id.sms_validation_phone_number);
		// Formatting runs before validation and updates the view. With region PH, a local
		// "09171234567" becomes "+639171234567". Text that cannot be parsed is returned unchanged,
		// and validation then shows the parse-error dialog.
		final String phoneNumber = formatPhoneNumber(phoneNumberTextView);
		// This click event is recorded before validation, with the number as formatted above.
		MixpanelProvider.getAndroid(this).trackEvent(
				"request_sms_verification_click", "Phone Number", phoneNumber);
		// A rejected number has already triggered an error dialog inside isCorrectPhoneNumber, so
		// the else branch only records analytics.
		if (isCorrectPhoneNumber(phoneNumber)) {
			showProgressDialog();
			BriveLinRestClient.verifyPhoneNumberBySMS(phoneNumber,
					new BackendResponseHandler() {
						@Override
						public void onSuccess(JsonElement element) {
							// The values are stored before any dialog appears, so they persist
							// even if the user never presses continue. The stored number is the
							// E.164 string that was sent to the backend.
							final PhoneVerificationKey phoneVerificationKey = PhoneVerificationKey
									.fromJson(element);
							// Store it
							BriveLinCentral.putString(
									"phone_number",
									phoneNumber);
							BriveLinCentral.putString(
									"phone_verification_key",
									phoneVerificationKey.getKey());
							BriveLinCentral.putInt(
									"phone_verification_version",
									phoneVerificationKey.getVersion());
							// Display a dialog box
							runOnUiThread(new Runnable() {
								public void run() {
									// Hide the progress
									GlobePreSignUpActivity.this.hideProgressDialog();
									MixpanelProvider
									.getAndroid(GlobePreSignUpActivity.this)
									.trackEvent(
											"request_sms_verification_success",
											"Phone Number", phoneNumber);
									
									// The continue button is the only route from here to the GLOBE
									// sign-up, and that route finishes this activity.
									UiUtils.presentDialog(
											GlobePreSignUpActivity.this,
											R.string.sms_validation_dialog_title,
											R.string.sms_validation_dialog_body,
											R.string.ui_continue_button,
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													runOnUiThread(new Runnable() {
														public void run() {
															goSignup(SignUpType.GLOBE);
														}
													});
												}
											});
								}
							});
						}

						@Override
						public void onFailure(Throwable t) {
							// Hide the progress
							GlobePreSignUpActivity.this.hideProgressDialog();

							// Two known exception types each map to their own message, and
							// anything else gets the generic message. Every branch records the
							// same failure event, with the exception's simple name or "Unknown" as
							// the reason.
							if (t instanceof InvalidParameterException) {
								MixpanelProvider
										.getAndroid(
												GlobePreSignUpActivity.this)
										.trackEvent(
												"request_sms_verification_failed",
												"Phone Number",
												phoneNumber,
												"Failure Reason",
												InvalidParameterException.class
														.getSimpleName());
								// Display a dialog box
								UiUtils.presentDialog(
										GlobePreSignUpActivity.this,
										R.string.login_alert_title_error,
										R.string.sms_validation_no_international_prefix,
										R.string.login_alert_continue);
							} else if (t instanceof PhoneVerificationSentFailedException) {
								MixpanelProvider
										.getAndroid(
												GlobePreSignUpActivity.this)
										.trackEvent(
												"request_sms_verification_failed",
												"Phone Number",
												phoneNumber,
												"Failure Reason",
												PhoneVerificationSentFailedException.class
														.getSimpleName());

								UiUtils.presentDialog(
										GlobePreSignUpActivity.this,
										R.string.login_alert_title_error,
										R.string.sms_validation_cant_parse,
										R.string.login_alert_continue);
							} else {
								// An unknown error
								MixpanelProvider
										.getAndroid(
												GlobePreSignUpActivity.this)
										.trackEvent(
												"request_sms_verification_failed",
												"Phone Number", phoneNumber,
												"Failure Reason", "Unknown");
								UiUtils.presentDialog(
										GlobePreSignUpActivity.this,
										R.string.login_alert_title_error,
										R.string.sms_validation_unknown,
										R.string.login_alert_continue);
							}
						}
					});
		} else {
			// When local checks fail, no progress dialog is shown and no request is made.
			MixpanelProvider.getAndroid(this).trackEvent(
					"request_sms_verification_failed", "Phone Number",
					phoneNumber, "Failure Reason", "Local validation");
		}
	}

	/**
	 * Formats the phone number in E164 format
	 * 
	 * @param phoneNumberTextView
	 * @return
	 */
	private String formatPhoneNumber(TextView phoneNumberTextView) {
		String phoneNumber = phoneNumberTextView.getText().toString();
		try {
			// Text without a leading "+" is read as a Philippine national number. Text that
			// already has a "+" keeps its own country code, so reparsing an E.164 value is stable.
			PhoneNumber parsedNumber = phoneUtil.parse(phoneNumber,
					PHILIPPINES_REGION_CODE);
			String formattedNumber = phoneUtil.format(parsedNumber,
					PhoneNumberFormat.E164);
			Log.d(TAG, "Formatted phone number: " + formattedNumber
					+ " (original was " + phoneNumber + ")");
			phoneNumber = formattedNumber; // The phone number we will use
			// After this write-back, a second tap parses the already formatted string and gets the
			// same result.
			phoneNumberTextView.setText(phoneNumber);
		} catch (NumberParseException e) {
			// On failure both the view and the returned string stay as the user typed them.
			Log.w(TAG, "Wrong phone number: " + phoneNumber + ": "
					+ e.getMessage());
		}
		return phoneNumber;
	}

	/**
	 * Checks whether this is a correct phone number number
	 * 
	 * @param phoneNumber
	 * @return
	 */
	private boolean isCorrectPhoneNumber(String phoneNumber) {
		boolean isValid = false;
		try {
			PhoneNumber parsedNumber = phoneUtil.parse(phoneNumber,
					PHILIPPINES_REGION_CODE);
			// This checks only whether the length is plausible for the country, not whether the
			// number is assigned. Any result other than the three handled below, such as
			// IS_POSSIBLE, is accepted.
			ValidationResult reason = phoneUtil
					.isPossibleNumberWithReason(parsedNumber);
			if (reason == ValidationResult.INVALID_COUNTRY_CODE) {
				UiUtils.presentDialog(this, R.string.login_alert_title_error,
						R.string.sms_validation_invalid_country_code,
						R.string.login_alert_continue);
			} else if (reason == ValidationResult.TOO_SHORT) {
				UiUtils.presentDialog(this, R.string.login_alert_title_error,
						R.string.sms_validation_too_short,
						R.string.login_alert_continue);
			} else if (reason == ValidationResult.TOO_LONG) {
				UiUtils.presentDialog(this, R.string.login_alert_title_error,
						R.string.sms_validation_too_long,
						R.string.login_alert_continue);
			} else {
				// OK!
				isValid = true;
			}
		} catch (NumberParseException e) {
			Log.w(TAG, "Wrong phone number: " + phoneNumber + ": "
					+ e.getMessage());
			// A string that cannot be parsed at all gets its own message and the method returns
			// false.
			UiUtils.presentDialog(this, R.string.login_alert_title_error,
					R.string.sms_validation_cant_parse,
					R.string.login_alert_continue);
		}
		return isValid;
	}

	/**
	 * Go to Login
	 */
	private void goLogin() {
		MixpanelProvider.getAndroid(this).trackEvent(
				"login_sms_validation_click");
		Intent intent = new Intent(this, LoginActivity.class);
		// The flag suppresses the default animation, and the slide set just after is played
		// instead.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_right,
				R.anim.slide_out_to_left);
		// Finishing means Back from the login screen does not return here.
		finish();
	}

	/**
	 * Go to Signup
	 */
	private void goSignup(SignUpType smartSignup) {
		Intent intent = new Intent(this, SignUpActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The SignUpType enum travels as a serializable extra and tells SignUpActivity which
		// sign-up mode to use.
		intent.putExtra("intent_general_sign_up", smartSignup);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_right,
				R.anim.slide_out_to_left);
		finish();
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivelin.ui.BaseActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// If it comes from signup
		if (comesFromSignup) {
			// When launched from sign-up, Back reopens sign-up in DEFAULT mode instead of just
			// closing this screen.
			goSignup(SignUpType.DEFAULT);
		} else {
			super.onBackPressed();
		}
	}
}
