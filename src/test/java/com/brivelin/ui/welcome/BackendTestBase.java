/*
 * Shared base for the welcome-screen tests: one in-process backend server per test class, whose
 * URL is published to the app through the brivelin.api.url system property, plus helpers that
 * drive screens and wait for their asynchronous results. Tests make users with newEmail or
 * registered, talk to the backend directly with post, and use waitFor, nextActivity or
 * waitForDialog to pump the Robolectric main looper until the app's network callbacks have landed.
 * The server and its users live for the whole class, while the stored session is dropped after
 * every test.
 */
package com.brivelin.ui.welcome;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.stub.backend.BackendServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The welcome jobs' tests: the backend stand-in in-process, and what they wait for and read.
 */
public abstract class BackendTestBase {
	/**
	 * Static because the JUnit class hooks that set and stop it are static; every test in the
	 * class shares it.
	 */
	protected static BackendServer server;
	/**
	 * Static counter shared by all subclasses in the JVM; paired with the clock in newEmail.
	 */
	private static int users;

	@BeforeClass
	public static void startBackend() throws Exception {
		server = BackendServer.start(0);
		// Set before any test runs and cleared only after the class, so every activity built in
		// between sees this server's URL.
		System.setProperty("brivelin.api.url", server.apiUrl());
	}

	@AfterClass
	public static void stopBackend() {
		server.stop();
		System.clearProperty("brivelin.api.url");
	}

	@After
	public void signOut() {
		// Runs after every test, so each one starts signed out even though the backend still holds
		// the users it made.
		BriveLinCentral.removeData();
	}

	/** An email no test used yet: the backend keeps its users for the whole class. */
	protected static String newEmail() {
		// The first call in a class gives user1- followed by the nanoTime reading; the counter
		// keeps two calls distinct even if the clock reads the same.
		return "user" + (++users) + "-" + System.nanoTime() + "@example.com";
	}

	/** Posts a form to the backend stand-in, as the test's own call; returns the answer. */
	protected static String post(String path, String form) throws Exception {
		// Calls made without a session of their own send this fixed token string in the
		// Authorization header.
		return post("YOUR_APP_ACCESS_TOKEN", path, form);
	}

	protected static String post(String token, String path, String form) throws Exception {
		// Callers pass paths such as users or auth with no leading slash; they are appended to
		// apiUrl unchanged.
		HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
		// setDoOutput makes HttpURLConnection send the body written below as a POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.setRequestProperty("Authorization", "Bearer " + token);
		OutputStream out = c.getOutputStream();
		// Nothing here encodes the form, so the caller must pass it already in urlencoded form.
		out.write(form.getBytes("UTF-8"));
		out.close();
		// The \A delimiter makes the Scanner return the whole body as one token; an empty body
		// yields no token, hence the empty string. An HTTP error status makes getInputStream
		// throw, which fails the calling test.
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return in.hasNext() ? in.next() : "";
	}

	/** Registers a user on the backend stand-in, as another device would have. */
	protected static String registered(String password) throws Exception {
		String email = newEmail();
		// The backend's answer is discarded; the caller knows the password it chose and can log in
		// with it.
		post("users", "username=" + email + "&password=" + password);
		return email;
	}

	/** Runs the main looper until the condition holds (the backend answers on other threads). */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Fifteen seconds of wall time, polled every 5 ms.
		long end = System.currentTimeMillis() + 15000;
		// The condition is checked before idling, so one that already holds returns at once
		// without running the looper.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			// Tasks that background threads post to the main looper run only when the test idles
			// it here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Waits for the next activity started, and returns it. */
	protected static Intent nextActivity() throws Exception {
		// One-element array so the anonymous Callable can hand the intent back out of a captured
		// final local.
		final Intent[] next = new Intent[1];
		waitFor("an activity to start", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each call yields a
				// later start, and a later assertNull on it proves nothing else was started.
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Waits for an alert dialog (UiUtils.presentDialog) with the given body, and returns it. */
	protected static Dialog waitForDialog(int body) throws Exception {
		// Matching is by body text, so any showing dialog with the same string passes, including
		// one from an earlier step of the same test.
		String expected = RuntimeEnvironment.getApplication().getString(body);
		String shown = null;
		// Same 15-second, 5 ms poll as waitFor, but it idles before the first look and, on
		// timeout, reports the last body text seen, or null if none was showing.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				View text = d.findViewById(R.id.dialog_body_text);
				// Dismissed dialogs stay in getShownDialogs, so only ones still showing and built
				// with the dialog_body_text view count.
				if (text != null && d.isShowing()) {
					shown = ((TextView) text).getText().toString();
					if (expected.equals(shown)) {
						return d;
					}
				}
			}
		}
		throw new AssertionError("No dialog \"" + expected + "\"; the last one: " + shown);
	}

	/** Signs a new user up through the sign-up screen; returns the email. */
	protected static String signedUp() throws Exception {
		String email = newEmail();
		// setup runs the activity through create, start and resume, so the form views exist before
		// typing.
		ActivityController<SignUpActivity> c = Robolectric.buildActivity(SignUpActivity.class).setup();
		type(c.get(), R.id.signup_email_edittext, email);
		type(c.get(), R.id.signup_password_edittext, "secret");
		c.get().findViewById(R.id.signup_button_signup).performClick();
		// Waiting for the screen after sign-up marks the account as made; the intent itself is not
		// checked, only consumed.
		nextActivity();
		// gone, as the finished screen is: its Facebook receiver with it
		c.pause().stop().destroy();
		return email;
	}

	/**
	 * Throws NullPointerException if the activity has no view with that id and ClassCastException
	 * if it is not a TextView.
	 */
	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}
}
