/*
 * Robolectric tests drive app components from outside a screen and check what follows. They cover
 * an install-referrer broadcast read back as Mixpanel super properties, a backend error answer
 * that opens AlertWebViewActivity, and a shake that opens a feedback dialog and then an email.
 * They also check the debug screen after a scan and a metadata upload. All tests share the backend
 * started once per class and finish pending requests after each test.
 */
package com.brivelin;

import static com.brivelin.sync.SyncTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelin.lib.R;
import com.brivelin.model.ItemSyncState;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.sync.MetadataUploadService;
import com.brivelin.sync.ScanService;
import com.brivelin.ui.AlertWebViewActivity;
import com.brivelin.ui.ShakableActivity;
import com.brivelin.utils.debug.InternalDebugActivity;
import com.brivelin.utils.mixpanel.MixpanelProvider;
import com.google.gson.JsonElement;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;

/** The jobs that run without a screen of their own, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	@BeforeClass
	public static void startBackend() {
		// The backend is shared by every test in the class, so accounts use unique emails built
		// from System.nanoTime.
		backend();
	}

	/** Answers still on their way would land in the next test. */
	@After
	public void finishTheRequests() {
		finishRequests();
	}

	@Test
	public void theInstallReferrerBecomesSuperProperties() throws Exception {
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dads%26utm_campaign%3Dspring"));
		// Idling the main looper runs the receiver before the properties are read.
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject properties = superProperties();
		assertEquals("ads", properties.getString("utm_source"));
		assertEquals("spring", properties.getString("utm_campaign"));

		// a referrer encoded twice still splits into its pairs
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%253Dmail%2526utm_medium%253Dnews"));
		shadowOf(Looper.getMainLooper()).idle();
		// Read again because the second broadcast replaced the values set by the first.
		properties = superProperties();
		assertEquals("mail", properties.getString("utm_source"));
		assertEquals("news", properties.getString("utm_medium"));
	}

	@Test
	public void anInvalidAccountAnswerOpensItsWebPage() throws Exception {
		// a backend that finds the account in an invalid state
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		// The page URL points at the shared backend, and the app is expected to load exactly this
		// URL.
		final String page = "http://localhost:" + backend().port() + "/web/account-blocked";
		// Every request under /api/ gets the same answer, HTTP 200 with a status field and
		// data.url in the body, so the reaction comes from the body rather than the HTTP code.
		server.createContext("/api/", exchange -> {
			byte[] body = ("{\"status\":1021,\"msg\":\"invalid user state\",\"version\":\"1.0\",\"data\":{\"description\":\"Blocked\",\"url\":\"" + page + "\"}}").getBytes("UTF-8");
			// The length is declared up front, so the whole body must be written before close.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The previous API URL is saved so the finally block can restore it for later tests.
		String apiUrl = System.getProperty("brivelin.api.url");
		System.setProperty("brivelin.api.url", "http://localhost:" + server.getAddress().getPort() + "/api/");
		try {
			// Any request would do; the success handler is empty because the test waits for the
			// started activity instead.
			BriveLinRestClient.resetPassword("hal@example.com", new BackendResponseHandler() {
				@Override
				public void onSuccess(JsonElement json) {
				}
			});
			waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		} finally {
			System.setProperty("brivelin.api.url", apiUrl);
			server.stop(0);
		}
		// getNextStartedActivity consumes the intent that peekNextStartedActivity only looked at.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(AlertWebViewActivity.class.getName(), intent.getComponent().getClassName());
		// The screen is built from the very intent the app sent, so its extras decide the loaded
		// page.
		AlertWebViewActivity screen = Robolectric.buildActivity(AlertWebViewActivity.class, intent).setup().get();
		assertEquals(page, shadowOf((WebView) screen.findViewById(R.id.alert_webview)).getLastLoadedUrl());
	}

	@Test
	public void aShakeOffersFeedbackAndSendWritesAnEmail() {
		signUp("ida" + System.nanoTime() + "@example.com");
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ShakableActivity screen = Robolectric.buildActivity(ShakableActivity.class).setup().get();

		// Three strong swings along x with gravity on z, which the test expects to be recognized
		// as a shake.
		for (float x : new float[] { 25, -25, 25 }) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x, 0, SensorManager.GRAVITY_EARTH }).build());
		}
		// The latest dialog is the one the shake opened.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.shake_to_feedback_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click lets the work it posted run, so the email intent gets sent.
		shadowOf(Looper.getMainLooper()).idle();

		// The email is started from the shaking screen, so that screen's shadow holds the intent.
		Intent email = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(app().getString(R.string.settings_feedback_subject_shake), email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void theDebugScreenCountsItemsPerStateListsUploadsAndOpensOne() throws Exception {
		setUpPhone();
		signUp("jo" + System.nanoTime() + "@example.com");
		// The test expects new.jpg, the photo with the larger last argument, at row 0 of the
		// uploads list.
		addPhoto("DCIM/Camera", "old.jpg", 40, 30, 1000);
		addPhoto("DCIM/Camera", "new.jpg", 40, 30, 2000);
		// Scanning then uploading metadata leaves both photos partially synced, as the count of 2
		// below checks.
		runService(ScanService.class, new Intent(app(), ScanService.class));
		runService(MetadataUploadService.class, new Intent(app(), MetadataUploadService.class));

		InternalDebugActivity screen = Robolectric.buildActivity(InternalDebugActivity.class).setup().get();
		LinearLayout states = (LinearLayout) screen.findViewById(R.id.debug_sync_states);
		// Widget order equals ordinal order, so the partially synced widget is found by its
		// ordinal; its first child is the label and its second the count.
		final LinearLayout partiallySynced = (LinearLayout) states.getChildAt(ItemSyncState.PARTIALLY_SYNCED.ordinal());
		assertEquals(ItemSyncState.PARTIALLY_SYNCED.toString(), ((TextView) partiallySynced.getChildAt(0)).getText().toString());
		// The count is filled by a background task, so the test waits for it instead of reading it
		// once.
		waitFor(() -> "2".equals(((TextView) partiallySynced.getChildAt(1)).getText().toString()));

		ListView uploads = (ListView) screen.findViewById(R.id.debug_uploads_list);
		assertEquals(2, uploads.getAdapter().getCount());
		// A click on row 0 starts an activity whose intent is fed to a new InternalDebugActivity
		// to show that item.
		uploads.performItemClick(null, 0, 0);
		InternalDebugActivity item = Robolectric.buildActivity(InternalDebugActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		String info = ((TextView) item.findViewById(R.id.debug_image_info)).getText().toString();
		assertTrue(info, info.contains("new.jpg") && info.contains(ItemSyncState.PARTIALLY_SYNCED.toString()));
	}

	private static JSONObject superProperties() {
		// The provider's MixpanelAPI is reached by calling its getMixpanelAPI method through
		// reflection.
		MixpanelAPI api = ReflectionHelpers.callInstanceMethod(MixpanelProvider.getAndroid(app()), "getMixpanelAPI");
		return api.getSuperProperties();
	}
}
