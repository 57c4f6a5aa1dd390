/*
 * Callback contract for an activity that runs Facebook sign-in, sign-out and service linking. Each
 * outcome has its own method, and two fault callbacks receive the Throwable. It also adds access
 * to the underlying Activity.
 */
package com.brivelin.ui;

import android.app.Activity;

public interface BrivelinFacebookActivity extends ProgressDialogEnabled {

    public void facebookSignInSuccess();

    public void facebookSignInCanceled();

    public void facebookSignInFault();

    public void facebookSignOutSuccess();

    public void facebookSignOutFault(Throwable tr);

    public void addFacebookServiceSuccess();

    public void addFacebookServiceFault(Throwable tr);

    public Activity getBaseActivity();
}
