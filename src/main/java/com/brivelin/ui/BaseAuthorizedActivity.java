package com.brivelin.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;

/**
 * Activity for screens that need a signed-in account.
 */
public class BaseAuthorizedActivity extends BaseActivity {

    protected void onStart() {

        // If for some reason we got here without valid accounts, pretend
        // there was no logged in user and handle this situation as plain sign out.
        Context context = getApplicationContext();

        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType(context.getString(R.string.authenticator_account_type));
        // When no account of the app's type exists, the plain sign-out flow is run. onStart still
        // continues afterwards.
        if (accounts.length < 1) {
            BriveLinCentral.performPlainSignOut(context, this);
        }

        super.onStart();
    }
}
