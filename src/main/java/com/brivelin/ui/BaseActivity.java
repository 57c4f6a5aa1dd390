/*
 * Base for activities that ties a FacebookSignInController to the activity lifecycle: its receiver
 * is registered in onResume, unregistered in onPause, and given every activity result. The
 * Facebook callbacks either broadcast login or logout intents or show error dialogs, picking a
 * dedicated message when the backend reports the service is tied to another user. onCreate
 * registers HockeyApp crash reporting, and update checks too when the config enables auto upgrade;
 * onDestroy flushes Mixpanel. Two static helpers turn an Intent into fragment arguments and back,
 * carrying the data Uri under the key _uri.
 */
package com.brivelin.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivelin.BriveLinConfig;
import com.brivelin.lib.R;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.ui.widget.PFDialogProgress;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public abstract class BaseActivity extends SherlockFragmentActivity implements BrivelinFacebookActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Built at field initialisation with this activity, before onCreate runs.
     */
    private final FacebookSignInController facebookSignInController = new FacebookSignInController(this);

    protected  PFDialogProgress dLoadProgress = null;

    @Override
    public void facebookSignInFault() {
    }

    /**
     * Logs only with verbose logging on; another-user errors get their own message and all others
     * the generic logout error.
     */
    @Override
    public void facebookSignOutFault(Throwable t) {
        if (BriveLinConfig.BACKEND.isVerboseLogging()) {
            Log.e(TAG, "Facebook sign out failed", t);
        }

        if (t instanceof BackendResponseHandler.ServiceConnectedToAnotherUserException) {
            UiUtils.presentDialog(this, R.string.login_alert_title_error, R.string.login_alert_other_user,
                    R.string.login_alert_continue);
        } else if (this != null) {
            UiUtils.presentDialog(this, R.string.login_alert_title_error, R.string.logout_alert_error_unexpected,
                    R.string.login_alert_continue);
        }
    }

    @Override
    public void facebookSignOutSuccess() {
        Intent broadcast = new Intent("com.brivelin.android.BROADCAST_LOGOUT_FACEBOOK");
        // Sent with no receiver permission required.
        sendBroadcast(broadcast, null);
    }

    @Override
    public void facebookSignInSuccess() {
        // A completed sign-in goes on to register the Facebook service through the controller.
        facebookSignInController.registerFacebookService();
    }

    @Override
    public void facebookSignInCanceled() {
    }

    @Override
    public void addFacebookServiceSuccess() {
        Intent broadcast = new Intent("com.brivelin.android.BROADCAST_LOGIN_FACEBOOK");
        sendBroadcast(broadcast, null);
    }

    /**
     * Same dispatch as sign-out failure, but the generic case uses the login error message.
     */
    @Override
    public void addFacebookServiceFault(Throwable t) {
        if (BriveLinConfig.BACKEND.isVerboseLogging()) {
            Log.e(TAG, "Facebook sign out failed", t);
        }

        if (t instanceof BackendResponseHandler.ServiceConnectedToAnotherUserException) {
            UiUtils.presentDialog(this, R.string.login_alert_title_error, R.string.login_alert_other_user,
                    R.string.login_alert_continue);
        } else {
            UiUtils.presentDialog(this, R.string.login_alert_title_error, R.string.login_alert_error_unexpected,
                    R.string.login_alert_continue);
        }
    }

    @Override
    public void showProgressDialog() {
        // No dialog is shown while the activity is finishing; each call replaces the stored
        // reference.
        if(!isFinishing()) {
            dLoadProgress = PFDialogProgress.show(this, null, getString(R.string.loading), true, false);
        }
    }

    @Override
    public void hideProgressDialog() {
        // The field is not cleared after dismiss, so a later call dismisses the same dialog again.
        try {
            if (dLoadProgress != null) {
                dLoadProgress.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // A failed dismiss is ignored.
        }

    }

    @Override
    public Activity getBaseActivity() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Update library feature is enabled depending on auto upgrade flag from config
        if (BriveLinConfig.BACKEND.isAutoUpgrade()) {
            // Update checks need the auto upgrade flag, while crash reporting below is always
            // registered.
            UpdateManager.register(this, BriveLinConfig.BACKEND.getHockeyAppKey());
        }
        CrashManager.register(this, BriveLinConfig.BACKEND.getHockeyAppKey());
    }

    @Override
    protected void onResume() {
        super.onResume();
        facebookSignInController.registerReceiver();
    }

    @Override
    protected void onPause() {
        facebookSignInController.unregisterReceiver();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookSignInController.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * A null intent gives an empty Bundle; otherwise the data Uri goes under _uri and then all
     * extras are copied, so an extra also named _uri would replace it.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }

        final Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(intent.getExtras());
        }

        return arguments;
    }

    /**
     * Reverses intentToFragmentArguments: a null Bundle gives an empty Intent; _uri becomes the
     * data and is removed from the copied extras so it appears only once.
     */
    public static Intent fragmentArgumentsToIntent(Bundle arguments) {
        Intent intent = new Intent();
        if (arguments == null) {
            return intent;
        }

        final Uri data = arguments.getParcelable("_uri");
        if (data != null) {
            intent.setData(data);
        }

        intent.putExtras(arguments);
        intent.removeExtra("_uri");
        return intent;
    }
    
    @Override
    protected void onDestroy() {
        // Flushes queued analytics events before the activity is torn down.
        MixpanelProvider.getAndroid(this).flushAll();
        super.onDestroy();
    }
}
