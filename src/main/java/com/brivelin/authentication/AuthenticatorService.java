/*
 * Runs the Authenticator inside a service so the system can bind to it; only a bind with the
 * AccountManager's authenticator action gets its binder, and any other bind gets null.
 */
package com.brivelin.authentication;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the {@link Authenticator} to Android's AccountManager.
 */
public class AuthenticatorService extends Service {

	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
			return mAuthenticator.getIBinder();
		}
		return null;
	}
}
