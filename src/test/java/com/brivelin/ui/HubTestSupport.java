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
import com.brivelin.model.Fingerprint;
import com.brivelin.model.Item;
import com.brivelin.model.SourceRef;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.stub.backend.BackendServer;
import com.brivelin.ui.welcome.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the hub's tests share: the backend stand-in, a user signed in through the login screen,
 * photos stored the way the download service stores them, and waiting for the app's threads.
 */
final class HubTestSupport {

	static BackendServer server;

	private HubTestSupport() {
	}

	static void startBackend() throws Exception {
		server = BackendServer.start(0);
		System.setProperty("brivelin.api.url", server.apiUrl());
	}

	static void stopBackend() {
		server.stop();
		System.clearProperty("brivelin.api.url");
	}

	/** Runs the main looper until the condition holds (the app's network and DB work is threaded). */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Signs a new user up on the backend, then in through the login screen; returns the hub it opens. */
	static ActivityController<ActionActivity> logIn(String firstName) throws Exception {
		String email = firstName.toLowerCase() + System.nanoTime() + "@example.com";
		post("users", "username=" + URLEncoder.encode(email, "UTF-8") + "&password=secret1&firstName=" + firstName
				+ "&lastName=Tester&clientId=setup");

		// The device id the app registers under: Robolectric has no ANDROID_ID, a phone has one
		Context app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "hub-test-device");
		BriveLinCentral.myClientID = BriveLinCentral.getUID(app);

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.login_email_edittext)).setText(email);
		((TextView) login.findViewById(R.id.login_password_edittext)).setText("secret1");
		login.findViewById(R.id.button_start).performClick();
		waitFor("login", new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ActionActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ActionActivity.class, next).setup();
	}

	private static void post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "Bearer YOUR_APP_ACCESS_TOKEN");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	/** A synced photo taken on the given day, as the download service gets it from the backend. */
	static Item photo(long itemId, int year, int month, int day) {
		Item item = new Item();
		item.itemId = itemId;
		item.revision = itemId;
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, 12, 0, 0);
		item.created = item.modified = item.uploaded = calendar.getTimeInMillis();
		item.ownerId = BriveLinCentral.getData().user.userId;
		item.type = "image";
		item.contentType = "image/jpeg";
		item.size = item.uploadedSize = 1000;
		item.width = 400;
		item.height = 300;
		item.fingerprint = new Fingerprint(1, "fp" + itemId);
		SourceRef source = new SourceRef();
		source.sourceId = BriveLinCentral.getMySourceId();
		item.sources = new SourceRef[] { source };
		item.labels = new long[0];
		return item;
	}

	/** Stores the photos as DownloadService.saveOrUpdateItemsInDb does and tells the observers. */
	static void storeDownloaded(Activity activity, List<Item> items) throws Exception {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		TemporaryDbUtil dbUtil = new TemporaryDbUtil("test", activity.getContentResolver());
		for (Item item : items) {
			item.uploadState = com.brivelin.model.ItemSyncState.inferFromItem(item);
			dbUtil.updateOrInsertItem(batch, item);
		}
		activity.getContentResolver().applyBatch(BriveLinContract.CONTENT_AUTHORITY, batch);
		activity.getContentResolver().notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null, false);
	}

	/** The texts of the TextViews under the view, in order, for assertions on what a screen shows. */
	static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		collectTexts(view, result);
		return result;
	}

	private static void collectTexts(View view, List<String> result) {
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
