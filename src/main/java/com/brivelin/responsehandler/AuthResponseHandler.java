/*
 * Completes a login or sign-up once CollectUserDataResponseHandler has gathered the user data. It
 * stores the account with the authenticator and answers any pending AccountAuthenticatorResponse.
 * Then, on the main thread, it starts Mixpanel session tracking and database observation and
 * closes the calling activity. Subclasses hook in through three empty methods: one runs on the
 * callback thread, and two run on the main thread before and after the session starts. The
 * activity is held weakly, so a destroyed screen is not kept alive; if it is gone, only the
 * activity steps are skipped.
 */
package com.brivelin.responsehandler;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.brivelin.authentication.Authenticator;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBManager;
import com.brivelin.lib.R;
import com.brivelin.model.Skeleton;
import com.brivelin.ui.BaseActivity;
import com.brivelin.utils.mixpanel.MixpanelUtil;

import java.lang.ref.WeakReference;

public abstract class AuthResponseHandler extends CollectUserDataResponseHandler {
    private static final String TAG = AuthResponseHandler.class.getSimpleName();

    private final Context appContext;
    /**
     * Weak so a pending network callback does not keep a closed activity in memory.
     */
    private final WeakReference<? extends BaseActivity> baseActivityRef;
    private final String password;
    private Class<? extends Activity> moveTo;
    private AccountAuthenticatorResponse accountAuthenticatorResponse;
    /**
     * True when an authenticator response was passed in; then the result goes back through that
     * response and no next screen is started.
     */
    private final boolean isAuthenticateOnly;

    public AuthResponseHandler(AccountAuthenticatorResponse response, Context appContext,
                               BaseActivity baseActivity, Class<? extends Activity> moveTo) {
        // Passes a null password, so addAccount leaves KEY_PASSWORD out of the result bundle.
        this(null, response, appContext, baseActivity, moveTo);
    }

    public AuthResponseHandler(String password,
                               AccountAuthenticatorResponse response,
                               Context appContext,
                               BaseActivity baseActivity,
                               Class<? extends Activity> moveTo) {
        this.appContext = appContext;
        this.baseActivityRef = new WeakReference<>(baseActivity);
        this.moveTo = moveTo;
        this.password = password;
        this.accountAuthenticatorResponse = response;
        // Fixed here, so it stays true after addAccount clears accountAuthenticatorResponse.
        this.isAuthenticateOnly = response != null;
    }

    @Override
    public void onFailure(Throwable failure) {
        Log.e(TAG, "The authentication call failed", failure);
        super.onFailure(failure);
    }

    @Override
    protected void onDoneCollecting() {
        // Runs on the callback thread before anything is posted; it reads the Skeleton that
        // updateSkeleton stored in BriveLinCentral earlier in the chain.
        addAccount();
        onSuccessExtension();

        // Posted to the main looper because the activity calls below must run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccessExtensionOnGuiThreadBeforeSession();
                MixpanelUtil.trackNewSessionInMixpanel(appContext);
                DBManager.getInstance().startObservingDatabase();
                onSuccessExtensionOnGuiThreadAfterSession();

                finishActivity();
            }
        });
    }

    private void finishActivity() {
        BaseActivity baseActivity = baseActivityRef.get();
        // If the activity was collected, session tracking and database observation above have
        // still run, but no screen change or result happens.
        if (baseActivity != null) {
            baseActivity.hideProgressDialog();
            if (!isAuthenticateOnly) {
                startNextActivity(baseActivity);
            }
            // RESULT_OK is set even when a next screen was started, so a caller waiting on this
            // activity sees success.
            baseActivity.setResult(Activity.RESULT_OK);
            baseActivity.finish();
        }
    }

    private void startNextActivity(Activity baseActivity) {
        Intent nextScreenIntent = new Intent(appContext, moveTo);
        baseActivity.startActivity(nextScreenIntent);
        // Slides the new screen in from the right while the old one leaves to the left.
        baseActivity.overridePendingTransition(
                R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    private void addAccount() {
        String accountType = appContext.getString(R.string.authenticator_account_type);

        Skeleton data = BriveLinCentral.getData();
        String userLogin = data.user.email;

        Authenticator.updateAccountSyncManager(userLogin, password, accountType, data.accessToken, appContext);

        if (accountAuthenticatorResponse != null) {
            Bundle resultBundle = new Bundle();
            resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, userLogin);
            resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            resultBundle.putString(AccountManager.KEY_AUTHTOKEN, data.accessToken);
            // An empty or null password is left out, e.g. for logins made with a token only.
            if (!TextUtils.isEmpty(password)) {
                resultBundle.putString(AccountManager.KEY_PASSWORD, password);
            }

            accountAuthenticatorResponse.onResult(resultBundle);

            // Cleared so the authenticator response is answered at most once, even if
            // onDoneCollecting runs again on this handler.
            accountAuthenticatorResponse = null;
        }
    }

    protected void onSuccessExtension() {
    }

    protected void onSuccessExtensionOnGuiThreadBeforeSession() {
    }

    protected void onSuccessExtensionOnGuiThreadAfterSession() {
    }
}
