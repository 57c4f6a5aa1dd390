/*
 * Checks the account authenticator end to end. The service binds for the authenticator action, and
 * addAccount answers with an intent to LoginActivity that carries the response and resolves in the
 * manifest. Two calls to updateAccountSyncManager leave one account whose stored token is the
 * later one.
 */
package com.brivelin.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivelin.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

	@Test
	public void addingAnAccountGoesThroughLoginAndKeepsTheSessionToken() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String type = app.getString(R.string.authenticator_account_type);
		Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
		AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class, bind).create().get();
		// A non-null binder shows the service answers the authenticator intent.
		assertNotNull(service.onBind(bind));

		Authenticator authenticator = new Authenticator(app);
		// Only the account type is given; the result bundle holds the login intent under
		// KEY_INTENT.
		Intent login = authenticator.addAccount(null, type, null, null, null).getParcelable(AccountManager.KEY_INTENT);
		assertEquals("com.brivelin.ui.welcome.LoginActivity", login.getComponent().getClassName());
		assertTrue(login.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
		// The login activity must be declared in the manifest, or resolveActivity returns null.
		assertNotNull(app.getPackageManager().resolveActivity(login, 0));

		// what the login's answer handler stores, then a token refresh
		Authenticator.updateAccountSyncManager("ann@example.com", "secret", type, "token-1", app);
		// The overload without password and type updates the existing account's token rather than
		// adding a second account.
		Authenticator.updateAccountSyncManager("ann@example.com", "token-2", app);
		Account account = new Account("ann@example.com", type);
		assertEquals(1, AccountManager.get(app).getAccountsByType(type).length);
		// The token is read back from storage, with token-2 having replaced token-1.
		Bundle token = authenticator.getAuthToken(null, account, type, null);
		assertEquals("token-2", token.getString(AccountManager.KEY_AUTHTOKEN));
	}
}
