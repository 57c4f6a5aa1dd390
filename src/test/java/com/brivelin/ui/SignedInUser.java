package com.brivelin.ui;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.responsehandler.AuthResponseHandler;
import com.brivelin.stub.backend.BackendServer;
import com.google.gson.JsonElement;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Test helper: the backend stand-in in-process, and a new user signed up and signed in through
 * the app's own client, as the sign-up screen does.
 */
final class SignedInUser {

	static final String PASSWORD = "secret12";

	private static BackendServer server;

	private SignedInUser() {
	}

	static synchronized BackendServer backend() throws IOException {
		if (server == null) {
			server = BackendServer.start(0);
		}
		System.setProperty("brivelin.api.url", server.apiUrl());
		return server;
	}

	/** Signs a new user up in the given account category (null: the default one); answers the e-mail */
	static String signUp(String category) throws Exception {
		backend();
		final Context app = RuntimeEnvironment.getApplication();
		final String email = "user" + System.nanoTime() + "@example.com";
		final boolean[] done = new boolean[1];
		BriveLinRestClient.signup(app, email, PASSWORD, "Ann", "Lee", category,
				new AuthResponseHandler(PASSWORD, null, app, null, ActionActivity.class) {
					@Override
					protected void onSuccessExtensionOnGuiThreadAfterSession() {
						done[0] = true;
					}
				});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		});
		return email;
	}

	/** Signs a new user up with a phone number verified by SMS (the Globe way); answers the e-mail */
	static String signUpWithPhone(String phoneNumber) throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		final JsonElement[] key = new JsonElement[1];
		backend();
		BriveLinRestClient.verifyPhoneNumberBySMS(phoneNumber, new BackendResponseHandler() {
			@Override
			public void onSuccess(JsonElement response) {
				key[0] = response;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return key[0] != null;
			}
		});
		final String email = "user" + System.nanoTime() + "@example.com";
		final boolean[] done = new boolean[1];
		BriveLinRestClient.signupWithPhone(app, email, PASSWORD, "Ann", "Lee", null, phoneNumber,
				server.smsCode(phoneNumber), key[0].getAsJsonObject().get("key").getAsString(),
				key[0].getAsJsonObject().get("version").getAsInt(),
				new AuthResponseHandler(PASSWORD, null, app, null, ActionActivity.class) {
					@Override
					protected void onSuccessExtensionOnGuiThreadAfterSession() {
						done[0] = true;
					}
				});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		});
		return email;
	}

	/** Runs the main looper until the condition holds (answers come on the HTTP client's threads) */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", condition.call());
	}
}
