/*
 * Exercises the Instagram connect and disconnect flow of SettingsActivity under Robolectric, for a
 * freshly signed-up account with the InstagramOAuth stub installed. Each test builds the activity
 * through the shared controller and opens the authentication dialog from the settings row. It then
 * drives the dialog's WebView by handing redirect URLs straight to its WebViewClient. Results
 * arrive asynchronously, so outcomes are polled with SyncTestSupport.waitFor. Stored sources are
 * read back from the content provider and from the backend.
 */
package com.brivelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.sync.SyncTestSupport;
import com.brivelin.model.Service;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.stub.instagram.InstagramOAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InstagramConnectTest {

	/**
	 * Assigned by each test before anything else, because closeScreen reads it after every test.
	 */
	private ActivityController<SettingsActivity> controller;

	@After
	public void closeScreen() {
		// The second test destroys the activity itself, so pausing and stopping again is skipped
		// in that case.
		if (!controller.get().isDestroyed()) {
			controller.pause().stop();
		}
	}

	/** Opens the Instagram dialog from the settings row and answers its web view */
	private static WebView openDialog(FragmentActivity activity) {
		activity.findViewById(R.id.settings_instagram_button).performClick();
		// Runs pending main-thread work so the fragment transaction adding the dialog has executed
		// before it is looked up by tag.
		ShadowLooper.idleMainLooper();
		InstagramAuthenticationDialog dialog = (InstagramAuthenticationDialog) activity.getSupportFragmentManager()
				.findFragmentByTag("InstagramAuthenticationDialog");
		return webView(dialog.getView());
	}

	/** Connects the Instagram user "ann.ig" through the dialog and waits until the settings row shows it */
	private static void connect(FragmentActivity activity, String instagramUserId) {
		WebView webView = openDialog(activity);
		// The stub builds the redirect from the authorize URL the dialog last loaded, the given
		// user id and the username "ann.ig".
		redirect(webView, InstagramOAuth.authorize(shadowOf(webView).getLastLoadedUrl(), instagramUserId, "ann.ig"));
		final CheckBox connected = (CheckBox) activity.findViewById(R.id.settings_item_instagram_checkbox);
		// The checkbox is only checked once the code exchange has finished in the background, so
		// the helper returns only after a completed connect.
		SyncTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return connected.isChecked();
			}
		});
	}

	/**
	 * Depth-first search in child order that returns the first WebView found. It returns null for
	 * a leaf that is not a WebView, or for a tree that holds none.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void redirect(WebView webView, String url) {
		// Calls the client's handler directly, so the dialog reacts as if the page had navigated
		// to the URL, without loading anything.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/** The source ids of the app's Instagram source rows */
	private static long[] instagramSources(FragmentActivity activity) {
		// Only SOURCE_ID is projected, so column 0 of each row is the id. Rows are filtered to the
		// 'instagram' source type.
		Cursor c = activity.getContentResolver().query(BriveLinContract.Sources.CONTENT_URI,
				new String[] {BriveLinContract.Sources.SOURCE_ID}, BriveLinContract.Sources.SOURCE_TYPE + "='instagram'", null, null);
		try {
			// The array is sized from the row count and filled in cursor order. The cursor is
			// closed in finally even if reading fails.
			long[] ids = new long[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				ids[i] = c.getLong(0);
			}
			return ids;
		} finally {
			c.close();
		}
	}

	@Test
	public void theRedirectConnectsInstagramAndDisconnectKeepsItsSource() throws Exception {
		// nanoTime makes the email unique per run, so signUp creates a fresh account.
		String email = "ann" + System.nanoTime() + "@example.com";
		SyncTestSupport.signUp(email);
		InstagramOAuth.install();
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		final FragmentActivity activity = controller.get();
		final CheckBox connected = (CheckBox) activity.findViewById(R.id.settings_item_instagram_checkbox);
		assertFalse(connected.isChecked());

		connect(activity, "4242");
		Service instagram = BriveLinCentral.getInstance().getService("instagram");
		assertEquals("4242", instagram.serviceUserId);
		assertEquals("ann.ig", ((TextView) activity.findViewById(R.id.settings_item_instagram_subtitle)).getText().toString());
		// the account's source is stored for the Sources screen
		SyncTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return instagramSources(activity).length == 1;
			}
		});
		// Kept so the same source can be found after the service is gone.
		long sourceId = instagramSources(activity)[0];

		// On a connected row the same button disconnects, and the checkbox clears once that answer
		// arrives.
		activity.findViewById(R.id.settings_instagram_button).performClick();
		SyncTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !connected.isChecked();
			}
		});
		assertNull(BriveLinCentral.getInstance().getService("instagram"));
		// the source outlives the service, on the backend and in the app
		SyncTestSupport.finishRequests();
		// Signs in as a second client with the same email to read the source straight from the
		// backend.
		SyncTestSupport.OtherDevice backend = new SyncTestSupport.OtherDevice(email);
		assertEquals(sourceId, SyncTestSupport.call("GET", "users/" + backend.userId + "/sources/" + sourceId, backend.token, null, null)
				.getAsJsonObject().get("id").getAsLong());
		assertEquals(sourceId, instagramSources(activity)[0]);
	}

	@Test
	public void leavingTheScreenBeforeTheDisconnectIsAnsweredKeepsTheAppRunning() throws Exception {
		SyncTestSupport.signUp("ann" + System.nanoTime() + "@example.com");
		InstagramOAuth.install();
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		FragmentActivity activity = controller.get();
		connect(activity, "4343");

		activity.findViewById(R.id.settings_instagram_button).performClick();
		// The activity is destroyed while the disconnect request is still pending.
		controller.pause().stop().destroy();
		// the answer's refresh runs after the screen is gone, as the requests finish
		SyncTestSupport.finishRequests();
		// Reaching this line shows the late refresh did not crash, and the service was still
		// removed.
		assertNull(BriveLinCentral.getInstance().getService("instagram"));
	}

	@Test
	public void aDeniedAccessClosesTheDialogWithoutAnExchange() throws Exception {
		SyncTestSupport.signUp("ann" + System.nanoTime() + "@example.com");
		InstagramOAuth.install();
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		FragmentActivity activity = controller.get();

		WebView webView = openDialog(activity);
		Dialog dialog = ((InstagramAuthenticationDialog) activity.getSupportFragmentManager()
				.findFragmentByTag("InstagramAuthenticationDialog")).getDialog();
		// A redirect carrying an error and no code must close the dialog at once, which is why the
		// next assertion does not wait.
		redirect(webView, "http://www.sample-host.example/?error_reason=user_denied&error=access_denied");
		assertFalse(dialog.isShowing());
		assertFalse(((CheckBox) activity.findViewById(R.id.settings_item_instagram_checkbox)).isChecked());
	}

	@Test
	public void aFailedExchangeShowsItsMessage() throws Exception {
		SyncTestSupport.signUp("ann" + System.nanoTime() + "@example.com");
		InstagramOAuth.install();
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		final FragmentActivity activity = controller.get();

		WebView webView = openDialog(activity);
		// a code Instagram never issued
		redirect(webView, "http://www.sample-host.example/?code=forged");
		// A rejected exchange shows the no-network alert in the latest dialog and leaves Instagram
		// unconnected.
		SyncTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
						&& SettingsActivityTest.dialogShows(activity.getString(R.string.login_alert_no_network));
			}
		});
		assertFalse(((CheckBox) activity.findViewById(R.id.settings_item_instagram_checkbox)).isChecked());
		assertNull(BriveLinCentral.getInstance().getService("instagram"));
	}
}
