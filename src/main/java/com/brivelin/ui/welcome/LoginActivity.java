/*
 * Login screen that accepts either email and password or a Facebook sign-in. The email path runs
 * checkFields, which fills the email and password fields, then performLoginWithBackend, which
 * hides the form, shows progress and calls BriveLinRestClient.auth with a LoginBackendResponse.
 * The Facebook path starts from a button, and the facebookSignIn* callbacks send the Facebook
 * identity to loginWithFacebook with a LoginFacebookResponse. Both handlers extend
 * AuthResponseHandler. They receive the AccountAuthenticatorResponse taken from the launching
 * intent and ActionActivity as the destination. On success they broadcast the LOGIN action. On
 * failure they hide progress and show an error, except that a Facebook user unknown to the backend
 * is sent to sign-up with their profile data.
 */
package com.brivelin.ui.welcome;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Window;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.gson.JsonElement;
import com.brivelin.lib.R;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.responsehandler.AuthResponseHandler;
import com.brivelin.ui.ActionActivity;
import com.brivelin.ui.BaseActivity;
import com.brivelin.ui.FacebookSignInController;
import com.brivelin.ui.UiUtils;
import com.brivelin.ui.widget.PFButton;
import com.brivelin.ui.widget.PFDialogProgress;
import com.brivelin.ui.widget.PFEditText;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.utils.Utils;
import com.brivelin.utils.mixpanel.MixpanelProvider;

/**
 * Login Screen for user login.
 * 
 * 
 */
public class LoginActivity extends BaseActivity {
    /** Debugging */
    private static final String TAG = LoginActivity.class.getSimpleName();

    // The accountAuthenticatorResponse to respond to the OS
    private AccountAuthenticatorResponse accountAuthenticatorResponse;

    /**
     * Both fields are written by checkFields on every attempt, even one that fails validation.
     * performLoginWithBackend reads them, so checkFields must run first.
     */
    private String email;
    private String password;

    /**
     * A new handler is built for every attempt and kept here, replacing the previous one.
     */
    private AuthResponseHandler loginBackendResponse;
    private AuthResponseHandler loginFacebookResponse;

    @Override
    public void facebookSignInSuccess() {
        GraphUser user = FacebookSignInController.getValidUser();
        // If no valid user is available, the method does nothing: no dialog, no progress and no
        // analytics.
        if (user != null) {
            // This success event is recorded as soon as Facebook returns a user, before the
            // backend has answered.
            MixpanelProvider.getAndroid(getApplicationContext()).trackEvent("login_success", "Auth Service",
                    "Facebook");
            showProgressDialog();

            loginFacebookResponse = new LoginFacebookResponse(accountAuthenticatorResponse, getApplicationContext(),
                    this, ActionActivity.class);
            // The backend receives the service name "facebook", the Facebook id as a string, the
            // active session's access token, and the username and display name.
            BriveLinRestClient.loginWithFacebook(this, "facebook", String.valueOf(user.getId()), Session
                    .getActiveSession().getAccessToken(), user.getUsername(), user.getName(), loginFacebookResponse);
        }
    }

    @Override
    public void facebookSignInFault() {
        Log.w(TAG, "Failed to log in with Facebook");
        // The reason text holds the first stack frame of a fresh Throwable, which names this
        // method's own location rather than any Facebook error.
        MixpanelProvider.getAndroid(getApplicationContext()).trackEvent("login_fail", "Auth Service", "Facebook",
                "Reason", " @ " + new Throwable().getStackTrace()[0]);
        UiUtils.presentDialog(this, R.string.ui_dialog_error, R.string.loging_alert_facebook_failed,
                R.string.login_alert_continue);
    }

    @Override
    public void facebookSignInCanceled() {
        // The base class handles the cancel first, and only then is the cancel event recorded.
        super.facebookSignInCanceled();
        MixpanelProvider.getAndroid(this).trackEvent("login_facebook_cancel");
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up the window layout
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        // Retrieves the AuthResponse from the Intent
        accountAuthenticatorResponse = (AccountAuthenticatorResponse) getIntent()
                .getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        // Sets up the OnEditorAction for the password field
        PFEditText mPassword = (PFEditText) findViewById(R.id.login_password_edittext);
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            /*
             * (non-Javadoc)
             * 
             * @see
             * android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView,
             * int, android.view.KeyEvent)
             */
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Taken together, the condition is true only for a null event, as sent by a
                // soft-keyboard action, or for a key-down event. Key-up events, including Enter,
                // return false and are not consumed.
                if (((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN))
                        && ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    onLoginClick();
                    return true;
                }
                return false;
            }
        });

        // Sets up the OnClickListener for the login button
        PFButton mLoginButton = (PFButton) findViewById(R.id.button_start);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            /*
             * (non-Javadoc)
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
        // Set up the OnClickListener for the signup button
        TextView mSignUp = (TextView) findViewById(R.id.text_signup);
        mSignUp.setOnClickListener(new View.OnClickListener() {
            /*
             * (non-Javadoc)
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                goSignUp();
            }
        });
        // Set up the OnClickListener for the login Fb button
        View mLFacebookButton = findViewById(R.id.login_button_facebook);
        mLFacebookButton.setOnClickListener(new View.OnClickListener() {
            /*
             * (non-Javadoc)
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                // The click is recorded before the Facebook flow starts. Its result comes back
                // through the facebookSignIn* callbacks.
                MixpanelProvider.getAndroid(LoginActivity.this).trackEvent("login_click", "Auth Service", "Facebook");
                FacebookSignInController.callFacebookLogin(LoginActivity.this);
            }
        });
        // Set up the OnClickListener for the forgot password button
        PFTextView mForgotPassword = (PFTextView) findViewById(R.id.login_forgot_password_textview);
        SpannableString content = new SpannableString(getString(R.string.login_forgot_password));
        // The underline spans the whole string, from index 0 to its length, with no span flags.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mForgotPassword.setText(content);
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            /*
             * (non-Javadoc)
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                showResetDialog();
            }
        });

        LinearLayout mForm = (LinearLayout) findViewById(R.id.login_form);
        // The form is hidden while a backend login is pending and shown again by
        // LoginBackendResponse.onFailure.
        mForm.setVisibility(View.VISIBLE);
    }

    /**
     * Performs the login action when user presses the login button
     */
    private void onLoginClick() {
        // Checks whetherr the fields are right
        boolean allFieldsAreOk = checkFields();
        // Performs the login with the backend
        if (allFieldsAreOk) {
            performLoginWithBackend();
        }
    }

    /**
     * Checks the fields of the Activity
     * 
     * @return
     */
    private boolean checkFields() {
        boolean isValid = false;
        // Gets the email
        PFEditText mEmail = (PFEditText) findViewById(R.id.login_email_edittext);
        email = mEmail.getText().toString();
        // Gets the password
        PFEditText mPassword = (PFEditText) findViewById(R.id.login_password_edittext);
        password = mPassword.getText().toString();
        // Some initial checks of the fields
        if ((email.trim().length() == 0) || (password.trim().length() == 0)) {
            UiUtils.presentDialog(this, R.string.login_alert_title_error, R.string.login_alert_empty_fields,
                    R.string.login_alert_continue);
        } else if (!Utils.checkEmail(email)) {
            UiUtils.presentDialog(this, R.string.login_alert_title_error, R.string.login_alert_email_error,
                    R.string.login_alert_continue);
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Performs the login with the backend
     */
    private void performLoginWithBackend() {
        Context appContext = getApplicationContext();
        // The application context is used for analytics and the handler, while the activity itself
        // is passed as the BaseActivity.
        MixpanelProvider.getAndroid(appContext).trackEvent("login_click", "Auth Service", "Backend");
        // Waiting dialog
        dLoadProgress = PFDialogProgress.show(this, null, getString(R.string.loading), true, false);
        LinearLayout mForm = (LinearLayout) findViewById(R.id.login_form);
        // The form is hidden while the request runs. Only the failure handler makes it visible
        // again.
        mForm.setVisibility(View.GONE);

        // Unlike the Facebook handler, this one is given the typed password.
        loginBackendResponse = new LoginBackendResponse(password, accountAuthenticatorResponse, appContext, this,
                ActionActivity.class);
        BriveLinRestClient.auth(this, email, password, loginBackendResponse);
    }

    /**
     * Goes to the signup activity
     */
    private void goSignUp() {
        MixpanelProvider.getAndroid(this).trackEvent("login_signup_click");
        PFEditText mEmail = (PFEditText) findViewById(R.id.login_email_edittext);
        String email = mEmail.getText().toString();

        Intent intent = new Intent(this, SignUpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The typed email is passed on as "candidate" only if it passes the same checks
        // checkFields applies to the email.
        if ((email.trim().length() != 0) && Utils.checkEmail(email)) {
            intent.putExtra("candidate", email);
        }
        startActivity(intent);
        // This slides the opposite way from the forward slide used to open sign-up from other
        // screens, so it looks like going back.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        finish();
    }

    private void showResetDialog() {
        MixpanelProvider.getAndroid(this).trackEvent("login_forgotpassword_click");
        // DialogFragment.show() will take care of adding the fragment in a
        // transaction. We also want to remove any currently showing dialog, so
        // make our own transaction and take care of that here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("reset");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding the transaction to the back stack means Back pops it, which dismisses the dialog.
        ft.addToBackStack(null);

        // Create and show the dialog.
        ForgotPasswordDialogFragment newFragment = ForgotPasswordDialogFragment.newInstance();
        // Reusing the "reset" tag lets the next call find and remove this dialog before showing a
        // new one.
        newFragment.show(ft, "reset");

    }

    /**
     * Sends the login data to the Android account manager
     * 
     * 
     */
    private final class LoginBackendResponse extends AuthResponseHandler {
        LoginBackendResponse(String password, AccountAuthenticatorResponse accountAuthenticatorResponse,
                Context appContext, BaseActivity baseActivity, Class<? extends Activity> moveTo) {
            super(password, accountAuthenticatorResponse, appContext, baseActivity, moveTo);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.brivelin.responsehandler.AuthResponseHandler#onSuccessExtension()
         */
        @Override
        protected void onSuccessExtension() {
            // The base success work runs first, then the LOGIN action is broadcast for any
            // registered receivers.
            super.onSuccessExtension();
            Utils.sendBroadcast(LoginActivity.this, "com.brivelin.android.LOGIN");
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.brivelin.responsehandler.AuthResponseHandler#onSuccessExtensionOnGuiThreadAfterSession
         * ()
         */
        @Override
        protected void onSuccessExtensionOnGuiThreadAfterSession() {
            // The backend success event is recorded only at this later stage, after the session
            // step.
            MixpanelProvider.getAndroid(LoginActivity.this.getApplicationContext()).trackEvent("login_success",
                    "Auth Service", "Backend");
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.brivelin.network.http.BackendResponseHandler#onFailure(java.lang.Throwable)
         */
        @Override
        public void onFailure(Throwable t) {
            // The base failure handling runs before the logging and UI work below.
            super.onFailure(t);
            // An error
            Log.e("Login", "Failed to log in", t);
            MixpanelProvider.getAndroid(LoginActivity.this.getApplicationContext()).trackEvent("login_fail",
                    "Auth Service", "Backend",
                    "Reason", t.getClass().getSimpleName() + " @ " + new Throwable().getStackTrace()[0]);
            if (LoginActivity.this != null) {
                LoginActivity.this.hideProgressDialog();
                // Both branches make the form visible again. Only the message differs: no-matching
                // for UserNoMatchException, unexpected for anything else.
                if (t instanceof BackendResponseHandler.UserNoMatchException) {
                    LinearLayout mForm = (LinearLayout) LoginActivity.this.findViewById(R.id.login_form);
                    mForm.setVisibility(View.VISIBLE);
                    UiUtils.presentDialog(LoginActivity.this, R.string.login_alert_title_error,
                            R.string.login_alert_no_matching, R.string.login_alert_continue);
                } else {
                    LinearLayout mForm = (LinearLayout) LoginActivity.this.findViewById(R.id.login_form);
                    mForm.setVisibility(View.VISIBLE);
                    UiUtils.presentDialog(LoginActivity.this, R.string.login_alert_title_error,
                            R.string.login_alert_error_unexpected, R.string.login_alert_continue);
                }
            }
        }

    }

    /**
     * Maneges the response after calling Facebook for accessing.
     * 
     * 
     */
    private final class LoginFacebookResponse extends AuthResponseHandler {

        LoginFacebookResponse(AccountAuthenticatorResponse accountAuthenticatorResponse, Context appContext,
                BaseActivity baseActivity, Class<? extends Activity> moveTo) {
            // No password is passed, since this path authenticates with the Facebook token.
            super(accountAuthenticatorResponse, appContext, baseActivity, moveTo);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.brivelin.responsehandler.AuthResponseHandler#onSuccess(com.google.gson.JsonElement
         * )
         */
        @Override
        public void onSuccess(JsonElement element) {
            // This overrides onSuccess itself, so the LOGIN broadcast is sent after the whole base
            // onSuccess returns.
            super.onSuccess(element);
            Utils.sendBroadcast(LoginActivity.this, "com.brivelin.android.LOGIN");
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.brivelin.responsehandler.AuthResponseHandler#onSuccessExtensionOnGuiThreadAfterSession
         * ()
         */
        @Override
        protected void onSuccessExtensionOnGuiThreadAfterSession() {
            MixpanelProvider.getAndroid(LoginActivity.this.getApplicationContext()).trackEvent("login_success",
                    "Auth Service", "BackendAfterFacebook");
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.brivelin.network.http.BackendResponseHandler#onFailure(java.lang.Throwable)
         */
        @Override
        public void onFailure(Throwable t) {
            super.onFailure(t);
            // The Facebook path never hid the form, so this handler only hides progress and does
            // not restore the form.
            Log.e(TAG, "Failed to log in with the backend after Facebook", t);
            MixpanelProvider.getAndroid(LoginActivity.this.getApplicationContext()).trackEvent("login_fail",
                    "Auth Service", "BackendAfterFacebook", "Reason", t.getClass().getSimpleName() + " @ "
                            + new Throwable().getStackTrace()[0]);
            if (LoginActivity.this != null) {
                LoginActivity.this.hideProgressDialog();
                // An unknown-entity error means Facebook accepted the user but the backend has no
                // matching account, so the user is sent to sign-up.
                if (t instanceof BackendResponseHandler.UnkwonEntityException) {
                    // The user is already authenticated within Facebook, but
                    // we cannot find that in
                    // our data base & therefore we go to
                    // the Sign Up screen with the Facebook credentials
                    GraphUser user = FacebookSignInController.getValidUser();
                    // If the Facebook user is no longer available here, progress is hidden but
                    // nothing else is shown.
                    if (user != null) {
                        // Go to the sign up screen
                        Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        try {
                            // If the user did not share an email, the map lookup gives no value
                            // and the exception is swallowed, so sign-up opens without a
                            // "candidate".
                            intent.putExtra("candidate", user.asMap().get("email").toString());
                        } catch (Exception e) {
                            // User has not authorized the email but he has given
                            // username
                        }
                        intent.putExtra("firstname", user.getFirstName());
                        intent.putExtra("lastname", user.getLastName());
                        // The Facebook id and the active session token let sign-up create the
                        // account from this identity.
                        intent.putExtra("fbid", user.getId());
                        intent.putExtra("access", Session.getActiveSession().getAccessToken());
                        LoginActivity.this.startActivity(intent);
                        LoginActivity.this.overridePendingTransition(R.anim.slide_in_from_right,
                                R.anim.slide_out_to_left);
                        // Finishing this screen removes login from the back stack once sign-up
                        // opens.
                        LoginActivity.this.finish();
                    }
                } else {
                    // Any other backend failure gets the generic unexpected-error dialog.
                    UiUtils.presentDialog(LoginActivity.this, R.string.login_alert_title_error,
                            R.string.login_alert_error_unexpected, R.string.login_alert_continue);
                }
            }
        }

    }

}
