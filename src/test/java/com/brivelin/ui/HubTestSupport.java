/*
 * Gives the hub's UI tests a real signed-in state and real data. logIn creates an account over
 * HTTP, then drives LoginActivity until it hands over to ActionActivity. syncPhotos uploads photos
 * to that account and writes the fetched revision into the content provider. call and userCall
 * send one JSON request each and require the answer's envelope to carry status 0. Every helper
 * after logIn reads the user id and token from BriveLinCentral.getData(), so a sign-in must come
 * first. waitFor pumps the main looper between checks so that callbacks which background threads
 * post back to the UI thread can run while a test polls.
 */
package com.brivelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.TemporaryDbUtil;
import com.brivelin.lib.R;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.model.Revision;
import com.brivelin.model.Skeleton;
import com.brivelin.model.SourceRef;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.responsehandler.SourceResponseHandler;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.sync.SyncTestSupport;
import com.brivelin.ui.welcome.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * What the hub's tests share: a user signed in through the login screen,
 * photos stored the way the download service stores them, and waiting for the app's threads.
 */
final class HubTestSupport {

	/**
	 * Only static helpers; never instantiated.
	 */
	private HubTestSupport() {
	}

	/** Runs the main looper until the condition holds (the app's network and DB work is threaded). */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is 15 seconds from entry; the condition is always checked at least once,
		// even if the deadline has already passed.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling before each check runs whatever background threads have posted to the main
			// thread; without it a condition set in such a callback would never turn true.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, so this also ends the loop.
				fail("Timed out waiting for " + what);
			}
			// The short sleep gives the app's worker threads time between polls.
			Thread.sleep(10);
		}
	}

	/** Signs a new user up on the backend, then in through the login screen; returns the hub it opens. */
	static ActivityController<ActionActivity> logIn(String firstName) throws Exception {
		// The nanoTime suffix makes every sign-up address unique, so repeated runs against the
		// same backend never collide on an existing account.
		String email = firstName.toLowerCase() + System.nanoTime() + "@example.com";
		// The request body is form-encoded; call asserts status 0, so a rejected sign-up fails the
		// test here rather than at the login screen.
		call("POST", "users", "Bearer YOUR_APP_ACCESS_TOKEN", "application/x-www-form-urlencoded",
				("username=" + URLEncoder.encode(email, "UTF-8") + "&password=secret1&firstName=" + firstName
						+ "&lastName=Tester&clientId=setup").getBytes("UTF-8"));

		// The device id the app registers under: Robolectric has no ANDROID_ID, a phone has one
		Context app = RuntimeEnvironment.getApplication();
		// This must be written before the getUID call below, so the client id used for the login
		// is taken under a known ANDROID_ID.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "hub-test-device");
		BriveLinCentral.myClientID = BriveLinCentral.getUID(app);

		// setup() runs the activity through create, start and resume, so the fields and button
		// exist before they are filled in and clicked.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.login_email_edittext)).setText(email);
		((TextView) login.findViewById(R.id.login_password_edittext)).setText("secret1");
		// The click starts the login in the background; the screen finishing is the only signal
		// the test waits on that the login went through.
		login.findViewById(R.id.button_start).performClick();
		waitFor("login", new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// The intent the login screen started is checked for its class and then reused to build
		// the hub, so any extras the login put on it reach ActionActivity.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ActionActivity.class.getName(), next.getComponent().getClassName());
		// The controller is returned, not the activity, so the caller can still drive the hub's
		// lifecycle.
		return Robolectric.buildActivity(ActionActivity.class, next).setup();
	}

	/** Noon of the given day, in the device's time zone (the boards group by it). */
	static long day(int year, int month, int day) {
		// The default Calendar uses the device's zone and a zero-based month, so day(2014, 0, 5)
		// is 5 January 2014 at 12:00 local time. set() leaves the current millisecond in place;
		// noon keeps that small offset far from a day boundary.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, 12, 0, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Photos taken at the given times, uploaded to the user's account (as another of the user's
	 * devices would), then fetched and stored the way DownloadService does.
	 */
	static List<Item> syncPhotos(Activity activity, long... created) throws Exception {
		Skeleton data = BriveLinCentral.getData();
		String images = "users/" + data.user.userId + "/images";
		String token = "Bearer " + data.accessToken;
		for (long time : created) {
			// nanoTime makes each photo's bytes unique, so two photos with the same time still get
			// different SHA-1 fingerprints.
			byte[] bytes = ("photo taken at " + time + " " + System.nanoTime()).getBytes("UTF-8");
			// BigInteger(1, …) reads the digest as a positive number, and %040x pads it back to
			// all 40 hex digits that a leading zero byte would otherwise lose.
			String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes)));
			String metadata = "{\"uploads\":[{\"sourceItemId\":\"" + sha1 + "\",\"item\":{\"type\":\"image\","
					+ "\"contentType\":\"image/jpeg\",\"size\":" + bytes.length + ",\"created\":" + time
					+ ",\"width\":400,\"height\":300,\"fingerprint\":{\"algorithm\":1,\"value\":\"" + sha1 + "\"}}}]}";
			// The same SHA-1 serves as the sourceItemId and the fingerprint; one upload is sent
			// per request, so the answer's data array holds exactly one entry.
			JsonObject answer = call("POST", images, token, "application/json", metadata.getBytes("UTF-8"));
			long itemId = answer.getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonObject("item").get("itemId").getAsLong();
			ByteArrayOutputStream multipart = new ByteArrayOutputStream();
			// The multipart body is built by hand; its boundary "part" must match the one named in
			// the Content-Type of the raw upload below.
			multipart.write(("--part\r\nContent-Disposition: form-data; name=\"data\"; filename=\"p.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			multipart.write(bytes);
			multipart.write("\r\n--part--\r\n".getBytes("UTF-8"));
			call("POST", images + "/" + itemId + "/raw", token, "multipart/form-data; boundary=part", multipart.toByteArray());
		}

		// minRevision=0, with locked and deleted items included and sorted by ascending revision,
		// returns every uploaded item of the account, including those from earlier calls, not only
		// the photos added here.
		JsonObject revisions = call("GET", images + "?minRevision=0&includeLocked=true&includeDeleted=true"
				+ "&onlyUploaded=true&sortField=revision&sortOrder=asc", token, null, null);
		Revision revision = new Gson().fromJson(revisions.get("data"), Revision.class);
		// The storage from the revision is stored before the items, as the app's download path
		// does.
		BriveLinCentral.getInstance().setStorage(revision.storage);
		List<Item> items = revision.getItems();
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		TemporaryDbUtil dbUtil = new TemporaryDbUtil("test", activity.getContentResolver());
		for (Item item : items) {
			// uploadState is derived from the fetched item, since the backend's answer does not
			// set it.
			item.uploadState = ItemSyncState.inferFromItem(item);
			dbUtil.updateOrInsertItem(batch, item);
		}
		// All inserts and updates go in one batch; the change notification on CONTENT_URI_UPDATE
		// then lets open boards reload, and false asks for no network sync.
		activity.getContentResolver().applyBatch(BriveLinContract.CONTENT_AUTHORITY, batch);
		activity.getContentResolver().notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null, false);
		// and the sources and labels the photos name
		Set<Long> sources = new HashSet<Long>();
		for (Item item : items) {
			for (SourceRef source : item.sources) {
				// Set.add returns false for a source already seen, so each source is requested
				// once even when many photos name it.
				if (sources.add(source.sourceId)) {
					BriveLinRestClient.retrieveSource(data.user.userId, source.sourceId, new SourceResponseHandler());
				}
			}
		}
		return items;
	}

	/** A call to the backend stand-in; returns its answer's envelope. */
	static JsonObject call(String method, String path, String authorization, String contentType, byte[] body)
			throws Exception {
		// The path is appended straight to apiUrl(), so callers pass it without a leading slash.
		HttpURLConnection c = (HttpURLConnection) new URL(SyncTestSupport.backend().apiUrl() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", authorization);
		// A null body means no output stream is opened and no Content-Type is sent, as for a GET.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		// HttpURLConnection throws from getInputStream on an HTTP error status, so a failed
		// request fails the test here before any JSON is read.
		JsonObject answer = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
		c.disconnect();
		// The whole envelope is the assertion message, so a non-zero status shows the backend's
		// answer in the failure.
		assertEquals(answer.toString(), 0, answer.get("status").getAsInt());
		return answer;
	}

	/** A call of the signed-in user to the backend stand-in. */
	static JsonObject userCall(String method, String path) throws Exception {
		Skeleton data = BriveLinCentral.getData();
		// An empty path addresses the user itself: for user 42, userCall("GET", "") asks for
		// "users/42" and userCall("GET", "labels") asks for "users/42/labels".
		return call(method, "users/" + data.user.userId + (path.length() > 0 ? "/" + path : ""), "Bearer " + data.accessToken,
				null, null);
	}

	/** The texts of the TextViews under the view, in order, for assertions on what a screen shows. */
	static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		collectTexts(view, result);
		return result;
	}

	private static void collectTexts(View view, List<String> result) {
		// Only the TextView's own visibility is checked; children of a hidden ViewGroup are still
		// walked, and buttons and edit fields count because they are TextViews. Texts come in
		// depth-first order, a parent before its children.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			result.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), result);
			}
		}
	}
}
