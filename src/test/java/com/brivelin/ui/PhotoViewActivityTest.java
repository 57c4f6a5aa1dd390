package com.brivelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brivelin.sync.SyncTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBManager;
import com.brivelin.db.DBResultReceiver;
import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.ItemResultList;
import com.brivelin.lib.R;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.sync.DownloadService;
import com.brivelin.sync.SyncTestSupport;
import com.brivelin.ui.widget.CustomViewPager;
import com.brivelin.utils.TimeAgo;
import com.brivelin.utils.imageloader.BriveLinImageLoader;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;


/**
 * The photo view's jobs, against the backend stand-in: a user signs up through the app, photos
 * taken on another of the user's devices come into the database through the app's download
 * service, and the hub's timeline opens one.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest {
	private Application app;
	private long userId;
	private final List<Item> items = new ArrayList<Item>();

	@BeforeClass
	public static void startBackend() throws Exception {
		HubTestSupport.startBackend();
	}

	@AfterClass
	public static void stopBackend() {
		HubTestSupport.stopBackend();
	}

	@Before
	public void signUpWithPhotosFromAnotherDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SyncTestSupport.setUpPhone();
		String email = "ann" + System.nanoTime() + "@example.com";
		SyncTestSupport.signUp(email);
		userId = BriveLinCentral.getData().user.userId;
		// the user's tablet signs in too
		String token = call("POST", "auth", "YOUR_APP_ACCESS_TOKEN", "application/x-www-form-urlencoded",
				("username=" + URLEncoder.encode(email, "UTF-8") + "&password=secret12&clientId=tablet&name=Tablet").getBytes("UTF-8"))
				.getAsJsonObject().get("accessToken").getAsString();
		long album = call("POST", "users/" + userId + "/labels", token, "application/x-www-form-urlencoded",
				"label=Trip&hidden=false".getBytes("UTF-8")).getAsJsonObject().get("labelId").getAsLong();
		for (int i = 0; i < 3; i++) {
			addPhoto(token, "photo " + i, 1400000000000L + i * 86400000L, 64 + i, 48, album);
		}
		// the app takes the new head revision, then downloads the items with their albums
		BriveLinRestClient.updateUser();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BriveLinCentral.getData().storage.getHeadRevision() > 0;
			}
		});
		SyncTestSupport.runService(DownloadService.class, new Intent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return localItems() == 3 && count(BriveLinContract.Labels.CONTENT_URI, "label_name=?", "Trip") == 1;
			}
		});
		items.addAll(readItems());
	}

	@Test
	public void opensThePhotoFromTheTimelineAndSwipesToItsNeighbours() throws Exception {
		// the hub opens on the timeline: a tap on the month's middle photo
		ActionActivity hub = Robolectric.buildActivity(ActionActivity.class).setup().get();
		final View list = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.board_listview);
		final ViewGroup[] month = new ViewGroup[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 480, 2000);
				month[0] = ((ViewGroup) list).getChildCount() == 0 ? null : (ViewGroup) ((ViewGroup) list).getChildAt(0).findViewById(R.id.board_cellview);
				return month[0] != null && month[0].getChildCount() == 3;
			}
		});
		month[0].getChildAt(1).findViewById(R.id.item_board_cell_body_imageview).performClick();
		Intent intent = shadowOf(hub).getNextStartedActivity();
		PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();

		Item middle = items.get(1);
		CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.photoview_pager);
		waitFor(pagerHolds(pager, 3));
		assertEquals(middle.caption, text(activity, R.id.photoview_photo_caption));
		assertEquals(TimeAgo.time(middle.created, activity, true).toString(), text(activity, R.id.photoview_photo_date_name));

		// the full image comes from the backend, which answers only with the user's token
		final ImageView image = (ImageView) visiblePage(pager).findViewById(R.id.imageView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return image.getDrawable() instanceof BitmapDrawable;
			}
		});
		assertEquals(middle.width, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// a pinch zooms in; swiped away and back, the photo is whole again
		pinch(image);
		assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
		swipe(pager, 0.9f, 0.1f);
		swipe(pager, 0.9f, 0.1f);
		assertEquals(items.get(2).caption, text(activity, R.id.photoview_photo_caption));
		swipe(pager, 0.1f, 0.9f);
		assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
		swipe(pager, 0.1f, 0.9f);
		assertEquals(items.get(0).caption, text(activity, R.id.photoview_photo_caption));
	}

	/** Two fingers moving apart around the middle of the view */
	private static void pinch(View view) {
		long time = android.os.SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[1].id = 1;
		for (int step = 0; step <= 6; step++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			for (int f = 0; f < 2; f++) {
				at[f].x = view.getWidth() / 2f + (f == 0 ? -1 : 1) * (40 + step * 30);
				at[f].y = view.getHeight() / 2f;
			}
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: step == 6 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			if (step == 0) {
				view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
			}
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 140, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void swipe(View view, float from, float to) {
		long time = android.os.SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, view.getWidth() * (from + (to - from) * i / 5), y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	@Test
	public void infoShowsCaptionDateDimensionsAlbumsSourcesAndCamera() throws Exception {
		Item item = items.get(0);
		PhotoViewActivity activity = open(item, null).get();
		activity.findViewById(R.id.photoview_action_comment_button).performClick();
		idle();
		InfoDialogFragment info = (InfoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("info");
		final View dialog = info.getView();
		assertEquals(item.caption, text(dialog, R.id.info_caption));
		assertEquals(item.width + " x " + item.height, text(dialog, R.id.info_dimensions));
		assertTrue(text(dialog, R.id.info_date).contains("2014"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialog.findViewById(R.id.info_model).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Testcam X1 Brivelin", text(dialog, R.id.info_model));
		final ListView list = (ListView) dialog.findViewById(R.id.info_image_root_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).contains("Trip");
			}
		});
		// under the header: the albums, then the sources of the photo
		assertEquals("[Albums, Trip, Sources, Tablet]", rows(list).subList(1, 5).toString());
	}

	@Test
	public void addToNewAlbumReachesBackendAndDatabase() throws Exception {
		final Item item = items.get(2);
		PhotoViewActivity activity = open(item, null).get();
		activity.findViewById(R.id.photoview_action_add_button).performClick();
		idle();
		View dialog = activity.getSupportFragmentManager().findFragmentByTag("album").getView();
		((EditText) dialog.findViewById(R.id.albums_search_edittext)).setText("Beach");
		idle();
		dialog.findViewById(R.id.albums_button_add).performClick();
		final long[] beach = new long[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				beach[0] = labelId("Beach");
				return beach[0] > 0;
			}
		});
		idle();
		dialog.findViewById(R.id.albums_add_button_save).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return backendItem(item.itemId).get("labels").toString().contains(String.valueOf(beach[0]))
						&& count(BriveLinContract.LabelItems.CONTENT_URI, "label_id=? AND label_item_id=?",
								String.valueOf(beach[0]), String.valueOf(item.itemId)) == 1;
			}
		});
	}

	@Test
	public void deleteRemovesTheItemEverywhereAndClosesTheView() throws Exception {
		final Item item = items.get(1);
		final PhotoViewActivity activity = open(item, null).get();
		activity.findViewById(R.id.photoview_action_remove_button).performClick();
		idle();
		activity.getSupportFragmentManager().findFragmentByTag("delete").getView()
				.findViewById(R.id.delete_button_delete).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return backendItem(item.itemId) == null && localItems() == 2 && activity.isFinishing();
			}
		});
	}

	@Test
	public void deleteFromAlbumBoardOnlyLeavesTheAlbum() throws Exception {
		final Item item = items.get(1);
		final String album = String.valueOf(labelId("Trip"));
		final PhotoViewActivity activity = open(item, album).get();
		activity.findViewById(R.id.photoview_action_remove_button).performClick();
		idle();
		activity.getSupportFragmentManager().findFragmentByTag("delete").getView()
				.findViewById(R.id.delete_button_delete).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JsonObject remote = backendItem(item.itemId);
				return remote != null && !remote.get("labels").toString().contains(album)
						&& count(BriveLinContract.LabelItems.CONTENT_URI, "label_id=? AND label_item_id=?",
								album, String.valueOf(item.itemId)) == 0;
			}
		});
		assertEquals(3, localItems());
	}

	@Test
	public void shareMakesASharedAlbumAndOffersItsLink() throws Exception {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/jpeg");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.chat", "com.example.chat.Share"));
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.chat", "com.example.chat.Share"), filter);
		final PhotoViewActivity activity = open(items.get(0), null).get();
		activity.findViewById(R.id.photoview_action_share_button).performClick();
		final Intent[] chooser = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				chooser[0] = shadowOf(activity).getNextStartedActivity();
				return chooser[0] != null;
			}
		});
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		JsonObject shared = null;
		for (JsonElement label : get("labels").getAsJsonArray()) {
			if (label.getAsJsonObject().get("label").getAsString().startsWith("SharedLabel-")) {
				shared = label.getAsJsonObject();
			}
		}
		assertNotNull(shared);
		assertEquals(items.get(0).itemId, shared.getAsJsonObject("itemsInfo").get("newestItem").getAsLong());
		String link = BriveLinRestClient.getLabelLink(shared.get("labelId").getAsLong(), userId);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(link));
	}

	@Test
	public void syncIndicatorTellsTheItemsState() throws Exception {
		Item waiting = items.get(0);
		waiting.uploadState = ItemSyncState.PARTIALLY_SYNCED;
		PhotoViewActivity activity = open(waiting, null).get();
		assertIndicator(activity, R.drawable.ic_partially_synced_full, R.string.full_photo_partially_synced_toast);
		assertFalse(activity.findViewById(R.id.photoview_action_share_button).isEnabled());

		activity = open(items.get(1), null).get();
		assertIndicator(activity, R.drawable.ic_fully_synced_full, 0);
		assertTrue(activity.findViewById(R.id.photoview_action_share_button).isEnabled());

		// without a network the waiting photo tells so
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity = open(waiting, null).get();
		assertIndicator(activity, R.drawable.ic_no_network_full, R.string.full_photo_not_connected);
	}

	@Test
	public void photoLimitToastLeadsToTheUpgradeScreen() throws Exception {
		// the free plan holds 100 photos: the tablet has found 100 more, not uploaded yet
		StringBuilder uploads = new StringBuilder();
		for (int i = 0; i < 100; i++) {
			uploads.append(i == 0 ? "" : ",").append("{\"sourceItemId\":\"more").append(i)
					.append("\",\"item\":{\"type\":\"image\",\"size\":1000,\"created\":").append(i)
					.append(",\"fingerprint\":{\"algorithm\":1,\"value\":\"").append(String.format("%040d", i)).append("\"}}}");
		}
		call("POST", "users/" + userId + "/images", BriveLinCentral.getData().accessToken, "application/json",
				("{\"uploads\":[" + uploads + "]}").getBytes("UTF-8"));
		BriveLinRestClient.updateUser();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BriveLinCentral.getInstance().isPhotoLimitReached();
			}
		});
		Item waiting = items.get(0);
		waiting.uploadState = ItemSyncState.PARTIALLY_SYNCED;
		PhotoViewActivity activity = open(waiting, null).get();
		assertIndicator(activity, R.drawable.ic_error, R.string.full_photo_photo_limit_error_toast);
		ShadowToast.getLatestToast().getView().performClick();
		assertEquals(UpgradePlanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void imagesComeFromTheLocalFileFirstThenFromTheBackendWhileOnline() throws Exception {
		Item item = items.get(0);
		File local = File.createTempFile("camera", ".jpg");
		String raw = HubTestSupport.server.apiUrl() + "users/" + userId + "/images/" + item.itemId + "/raw/";
		assertEquals("file://" + local.getPath(), BriveLinImageLoader.getValidURLImage(item.itemId, true, local.getPath(), "7"));
		assertEquals(raw + "medium", BriveLinImageLoader.getValidURLImage(item.itemId, true, local.getPath() + ".gone", null));
		assertEquals(raw + "thumb", BriveLinImageLoader.getValidURLThumbnail(item.itemId, true, null, null));
		assertNull(BriveLinImageLoader.getValidURLImage(item.itemId, false, null, null));

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(BriveLinImageLoader.getValidURLImage(item.itemId, true, null, null));
		assertNull(BriveLinImageLoader.getValidURLThumbnail(item.itemId, true, null, null));
	}

	private void assertIndicator(PhotoViewActivity activity, int icon, int toast) {
		View indicator = activity.findViewById(R.id.fully_synced_indicator);
		Drawable drawable = ((ImageView) indicator).getDrawable();
		assertEquals(icon, shadowOf(drawable).getCreatedFromResId());
		ShadowToast.reset();
		indicator.performClick();
		if (toast == 0) {
			assertEquals(0, ShadowToast.shownToastCount());
		} else {
			TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
			assertEquals(activity.getString(toast), text.getText().toString());
		}
	}

	// ---- the app's side

	private ActivityController<PhotoViewActivity> open(Item item, String albumId) throws Exception {
		// as a board's cell opens it
		Intent intent = new Intent(app, PhotoViewActivity.class);
		intent.putExtra("extra_image_item", item);
		intent.putExtra("extra_image_uri", albumId == null ? BriveLinContract.Items.CONTENT_URI.toString()
				: BriveLinContract.LabelItems.buildLabelUri(albumId).toString());
		if (albumId != null) {
			intent.putExtra("extra_label_id", albumId);
		}
		intent.putExtra("extra_thumb_width", 100);
		ActivityController<PhotoViewActivity> controller = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup();
		idle();
		return controller;
	}

	/** The local items, newest first, as the boards read them */
	private List<Item> readItems() {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = app.getContentResolver().query(BriveLinContract.Items.CONTENT_URI, new String[] { "items._id" }, "item_deleted=0", null, null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		final List<Item> result = new ArrayList<Item>();
		DBManager.getInstance().getItemsByIds(ids, new DBResultReceiver() {
			public void onReceiveResult(DBResult items) {
				result.addAll((ItemResultList) items);
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !result.isEmpty();
			}
		});
		Collections.sort(result, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				return Long.compare(b.created, a.created);
			}
		});
		return result;
	}

	private int localItems() {
		return count(BriveLinContract.Items.CONTENT_URI, "item_deleted=0");
	}

	private int count(android.net.Uri uri, String selection, String... args) {
		Cursor c = app.getContentResolver().query(uri, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private long labelId(String name) throws Exception {
		for (JsonElement label : get("labels").getAsJsonArray()) {
			if (name.equals(label.getAsJsonObject().get("label").getAsString())) {
				return label.getAsJsonObject().get("labelId").getAsLong();
			}
		}
		return -1;
	}

	private static Callable<Boolean> pagerHolds(final CustomViewPager pager, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter().getCount() == count;
			}
		};
	}

	private static View visiblePage(CustomViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX()) {
				return page;
			}
		}
		throw new AssertionError("no page at " + pager.getScrollX());
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			rows.add(row instanceof com.brivelin.model.InfoEntry ? ((com.brivelin.model.InfoEntry) row).getName() : String.valueOf(row));
		}
		return rows;
	}

	private static String text(Object root, int id) {
		View view = root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- the backend's side

	/** A camera's JPEG: its make and model are in the EXIF */
	private static byte[] photo(int width, int height) throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		Files.write(file.toPath(), SyncTestSupport.jpeg(width, height, 0xff336699));
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "Brivelin");
		exif.setAttribute(ExifInterface.TAG_MODEL, "Testcam X1");
		exif.saveAttributes();
		return Files.readAllBytes(file.toPath());
	}

	/** Another of the user's devices uploads a photo's metadata, then its file */
	private void addPhoto(String token, String caption, long created, int width, int height, long album) throws Exception {
		byte[] jpeg = photo(width, height);
		String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(jpeg)));
		String upload = "{\"uploads\":[{\"sourceItemId\":\"" + caption + "\",\"item\":{\"caption\":\"" + caption
				+ "\",\"contentType\":\"image/jpeg\",\"size\":" + jpeg.length + ",\"created\":" + created + ",\"width\":" + width
				+ ",\"height\":" + height + ",\"labels\":[" + album + "],\"fingerprint\":{\"algorithm\":1,\"value\":\"" + sha1 + "\"}}}]}";
		long itemId = call("POST", "users/" + userId + "/images", token, "application/json", upload.getBytes("UTF-8"))
				.getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("item").get("itemId").getAsLong();
		ByteArrayOutputStream multipart = new ByteArrayOutputStream();
		multipart.write("--XyZ\r\nContent-Disposition: form-data; name=\"data\"; filename=\"p.jpg\"\r\n\r\n".getBytes("UTF-8"));
		multipart.write(jpeg);
		multipart.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		call("POST", "users/" + userId + "/images/" + itemId + "/raw", token, "multipart/form-data; boundary=XyZ", multipart.toByteArray());
	}

	private JsonObject backendItem(long itemId) throws Exception {
		for (JsonElement item : get("images?minRevision=0").getAsJsonObject().getAsJsonArray("items")) {
			if (item.getAsJsonObject().get("itemId").getAsLong() == itemId) {
				return item.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonElement call(String method, String path, String token, String type, byte[] body) throws Exception {
		return HubTestSupport.call(method, path, "Bearer " + token, type, body).get("data");
	}

	private JsonElement get(String path) throws Exception {
		return call("GET", "users/" + userId + "/" + path, BriveLinCentral.getData().accessToken, null, null);
	}
}
