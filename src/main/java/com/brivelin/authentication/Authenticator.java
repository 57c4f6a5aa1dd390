/*
 * Plugs the app's accounts into Android's AccountManager. Any request that needs the user to sign
 * in is answered with a bundle holding an intent for the login screen: adding an account, updating
 * credentials, or asking for a token when none is stored. That intent carries the AccountManager's
 * response, so the screen can reply to it. The static helpers do the other half: after a login
 * they add or update the account and store the session token. The token type they store it under
 * is the account type, which is the same key getAuthToken reads back.
 */
package com.brivelin.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivelin.lib.R;

/**
 * The application's account authenticator: Android's AccountManager adds an account of this type
 * through the login screen, and finds the session token stored with the account.
 */
public class Authenticator extends AbstractAccountAuthenticator {

	/** Screen that signs the user in and answers the AccountManager's response */
	private static final String LOGIN_ACTIVITY = "com.brivelin.ui.welcome.LoginActivity";

	/**
	 * Kept to reach the AccountManager, the app's strings and the package that holds the login
	 * screen.
	 */
	private final Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) throws NetworkErrorException {
		return loginIntentBundle(response);
	}

	/**
	 * Ignores authTokenType: the token is always looked up under the account's own type, the key
	 * the static helpers store it under. An empty or missing token sends the caller to the login
	 * screen instead of failing.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		String token = AccountManager.get(mContext).peekAuthToken(account, account.type);
		if (TextUtils.isEmpty(token)) {
			return loginIntentBundle(response);
		}
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, token);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		return loginIntentBundle(response);
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
			throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return mContext.getString(R.string.app_name);
	}

	/**
	 * Answers that the account has none of the asked features, whatever they are.
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
			throws NetworkErrorException {
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	/**
	 * The AccountManager starts the intent found under KEY_INTENT; the response travels inside it
	 * so the login screen can deliver its result to the waiting caller.
	 */
	private Bundle loginIntentBundle(AccountAuthenticatorResponse response) {
		Intent intent = new Intent();
		intent.setClassName(mContext, LOGIN_ACTIVITY);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	/**
	 * Removes the account from the phone; the callback gets the result.
	 */
	@SuppressWarnings("deprecation")
	public static void sendRemoveAccountSync(String email, String accountType, AccountManagerCallback<Boolean> callback,
			Context context) {
		// Returns at once; the AccountManager reports the outcome to the callback later, on the
		// main thread since no Handler is given.
		AccountManager.get(context).removeAccount(new Account(email, accountType), callback, null);
	}

	/**
	 * Adds the account to the phone, or updates its password, and stores the session token with it.
	 */
	public static void updateAccountSyncManager(String login, String password, String accountType, String accessToken,
			Context context) {
		AccountManager manager = AccountManager.get(context);
		Account account = new Account(login, accountType);
		// A new account is added with its password; an existing one only gets its password
		// replaced when a new one is given, so passing null keeps the stored password.
		if (!hasAccount(manager, account)) {
			manager.addAccountExplicitly(account, password, null);
		} else if (password != null) {
			manager.setPassword(account, password);
		}
		// Stored in both cases, under the account type as token type, which is where getAuthToken
		// looks.
		manager.setAuthToken(account, accountType, accessToken);
	}

	/**
	 * Stores the new session token with the account of the application's type, if the phone has it.
	 */
	public static void updateAccountSyncManager(String email, String accessToken, Context context) {
		AccountManager manager = AccountManager.get(context);
		// Unlike the other overload, the type comes from the app's resources, and a missing
		// account is left alone instead of added, so an unknown email stores nothing.
		String accountType = context.getString(R.string.authenticator_account_type);
		Account account = new Account(email, accountType);
		if (hasAccount(manager, account)) {
			manager.setAuthToken(account, accountType, accessToken);
		}
	}

	/**
	 * Account equality compares name and type, so this finds an account by its exact login within
	 * its type.
	 */
	private static boolean hasAccount(AccountManager manager, Account account) {
		for (Account existing : manager.getAccountsByType(account.type)) {
			if (existing.equals(account)) {
				return true;
			}
		}
		return false;
	}
}
