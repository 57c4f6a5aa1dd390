package com.brivelin.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.AsyncHttpClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.responsehandler.AuthResponseHandler;
import com.brivelin.stub.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What the sync jobs' tests share: the backend stand-in, a signed-up user, photos in the MediaStore,
 * and running the services that were started the way Android runs them.
 */
public final class SyncTestSupport {

	private static BackendServer server;

	private SyncTestSupport() {
	}

	/** Starts the backend stand-in once and points the app at it; call before the Application starts (@BeforeClass). */
	public static BackendServer backend() {
		if (server == null) {
			try {
				server = BackendServer.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		// set each time: other tests point the setting elsewhere, or clear it
		System.setProperty("brivelin.api.url", server.apiUrl());
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signs a new user up through the app's own client and waits until the session has started. */
	public static void signUp(String email) {
		backend();
		// an earlier test's requests may still be on their way: their answers set the session and
		// the client's token, which the sign-up's own calls read
		finishRequests();
		SignUp answer = new SignUp();
		BriveLinRestClient.signup(app(), email, "secret12", "Ann", "Lee", "", answer);
		answer.await();
	}

	/** A sign-up's answer: await() returns once the session has started, and fails at once with a failure's cause. */
	public static final class SignUp extends AuthResponseHandler {
		private volatile boolean done;
		private volatile Throwable failure;

		public SignUp() {
			super(null, app(), null, null);
		}

		@Override
		protected void onSuccessExtensionOnGuiThreadAfterSession() {
			done = true;
		}

		@Override
		public void onFailure(Throwable failure) {
			this.failure = failure;
			super.onFailure(failure);
		}

		public void await() {
			waitFor(() -> done || failure != null);
			if (failure != null) {
				throw new AssertionError("sign-up failed", failure);
			}
		}
	}

	/** Idles the main looper until the condition holds, for 30 seconds at most. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("Timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the app's backend client has no request left on its way (nor any it starts from an
	 * answer). A request handed to an idle thread of the pool counts as active only once that thread
	 * has taken it up, so the pool has to be idle at several checks in a row.
	 */
	public static void finishRequests() {
		final ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(AsyncHttpClient.class, "threadPool");
		final int[] idleChecks = { 0 };
		waitFor(() -> (idleChecks[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idleChecks[0] + 1 : 0) >= 5);
	}

	/** A phone on Wi-Fi, with Robolectric's MediaStore holding its gallery. */
	public static void setUpPhone() {
		Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Adds a photo to the MediaStore as the media scanner would (a real JPEG file of the given size
	 * in the given folder) and returns its path.
	 */
	public static String addPhoto(String folder, String name, int width, int height, long takenMillis) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, folder + "/");
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, takenMillis);
		Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor c = app().getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
		c.moveToFirst();
		String path = c.getString(0);
		c.close();
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(jpeg(width, height, 0xff000000 | name.hashCode()));
		out.close();
		ContentValues size = new ContentValues();
		size.put(MediaStore.Images.ImageColumns.SIZE, file.length());
		app().getContentResolver().update(uri, size, null, null);
		return path;
	}

	/**
	 * Runs, one after the other, each service that was started (and those they start in turn) as
	 * Android would: created, handed its intent, destroyed when its work is done. Returns them in
	 * order.
	 */
	public static List<Class<?>> runStartedServices() throws Exception {
		List<Class<?>> ran = new ArrayList<Class<?>>();
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app()).getNextStartedService();
			if (intent == null) {
				break;
			}
			Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			runService(service, intent);
			ran.add(service);
		}
		return ran;
	}

	/** Runs one service with the given intent until its work is done, then destroys it. */
	public static <T extends IntentService> T runService(Class<T> service, Intent intent) {
		ServiceController<T> controller = startService(service, intent);
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * Creates the service and hands it its intent, as Android would, and returns once its worker
	 * thread is done with it; the main looper keeps running meanwhile.
	 */
	public static <T extends IntentService> ServiceController<T> startService(Class<T> service, Intent intent) {
		ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(worker).post(done::countDown);
		waitFor(() -> done.getCount() == 0);
		return controller;
	}

	/** Delivers a push message as the GCM service would, and runs the services it starts. */
	public static List<Class<?>> push(String type, String key, String payload) throws Exception {
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
				.putExtra("type", type).putExtra(key, payload));
		return runStartedServices();
	}

	/** Clears the list of started services, so a test sees only what it starts. */
	public static void forgetStartedServices() {
		while (shadowOf(app()).getNextStartedService() != null) {
		}
	}

	/** The sync state ids of the local items, newest first. */
	public static List<Integer> itemStates() {
		List<Integer> states = new ArrayList<Integer>();
		Cursor c = app().getContentResolver().query(BriveLinContract.Items.CONTENT_URI,
				new String[] { BriveLinContract.Items.ITEM_STATE_UPLOAD }, null, null, BriveLinContract.Items.ITEM_CREATED + " DESC");
		while (c.moveToNext()) {
			states.add(c.getInt(0));
		}
		c.close();
		return states;
	}

	/** A JPEG of the given size, as a camera would write it. */
	public static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Another device of the same user: it talks to the backend stand-in over plain HTTP. */
	public static final class OtherDevice {
		public final String token;
		public final long userId;

		public OtherDevice(String email) throws Exception {
			JsonObject data = call("POST", "auth", "YOUR_APP_ACCESS_TOKEN", "application/x-www-form-urlencoded",
					("username=" + URLEncoder.encode(email, "UTF-8") + "&password=secret12&clientId=other-device&name=Tablet").getBytes("UTF-8")).getAsJsonObject();
			token = data.get("accessToken").getAsString();
			userId = data.getAsJsonObject("user").get("userId").getAsLong();
		}

		public long addLabel(String name) throws Exception {
			return call("POST", "users/" + userId + "/labels", token, "application/x-www-form-urlencoded",
					("label=" + name + "&hidden=false").getBytes("UTF-8")).getAsJsonObject().get("labelId").getAsLong();
		}

		/** Uploads a photo's metadata, then its file; returns the backend's item id. */
		public long addPhoto(String caption, byte[] jpeg, long... labels) throws Exception {
			JsonObject item = new JsonObject();
			item.addProperty("caption", caption);
			item.addProperty("contentType", "image/jpeg");
			item.addProperty("size", jpeg.length);
			item.addProperty("created", System.currentTimeMillis());
			JsonObject fingerprint = new JsonObject();
			fingerprint.addProperty("algorithm", 1);
			fingerprint.addProperty("value", String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(jpeg))));
			item.add("fingerprint", fingerprint);
			item.add("labels", new Gson().toJsonTree(labels));
			JsonObject upload = new JsonObject();
			upload.addProperty("sourceItemId", caption);
			upload.add("item", item);
			JsonArray uploads = new JsonArray();
			uploads.add(upload);
			JsonObject body = new JsonObject();
			body.add("uploads", uploads);
			long itemId = call("POST", "users/" + userId + "/images", token, "application/json", body.toString().getBytes("UTF-8"))
					.getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("item").get("itemId").getAsLong();
			ByteArrayOutputStream multipart = new ByteArrayOutputStream();
			multipart.write(("--XyZ\r\nContent-Disposition: form-data; name=\"data\"; filename=\"" + caption
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			multipart.write(jpeg);
			multipart.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
			call("POST", "users/" + userId + "/images/" + itemId + "/raw", token, "multipart/form-data; boundary=XyZ", multipart.toByteArray());
			return itemId;
		}

		/** The user's storage as the backend holds it now: what a storageChanged push carries. */
		public String storage() throws Exception {
			return call("GET", "users/" + userId, token, null, null).getAsJsonObject().get("storage").toString();
		}
	}

	/** One call to the backend stand-in; returns the envelope's data, failing on a non-zero status. */
	public static JsonElement call(String method, String path, String token, String contentType, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(backend().apiUrl() + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "Bearer " + token);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			connection.getOutputStream().write(body);
		}
		JsonObject answer = JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).getAsJsonObject();
		if (answer.get("status").getAsInt() != 0) {
			throw new AssertionError(path + ": " + answer);
		}
		return answer.get("data");
	}
}
