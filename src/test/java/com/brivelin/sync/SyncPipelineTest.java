package com.brivelin.sync;

import static com.brivelin.sync.SyncTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBManager;
import com.brivelin.lib.R;
import com.brivelin.model.ItemSyncState;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.utils.Utils;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** The background sync jobs, end to end against the backend stand-in, on photos in the MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class SyncPipelineTest {

	/**
	 * The id under which the sync progress notification is posted and looked up.
	 */
	private static final int PROGRESS_ID = 1044483;

	private String email;

	@BeforeClass
	public static void startBackend() {
		backend();
	}

	/** Answers still on their way would land in the next test. */
	@After
	public void finishTheRequests() {
		finishRequests();
	}

	@Before
	public void signIn() {
		setUpPhone();
		// Kept in a field so OtherDevice can sign in as the same user.
		email = "ann" + System.nanoTime() + "@example.com";
		signUp(email);
		forgetStartedServices();
	}

	@Test
	public void aNewPhotoInTheGalleryStartsAScan() throws Exception {
		addPhoto("DCIM/Camera", "new.jpg", 40, 30, 1000);
		// the media provider tells its observers, as Android's does
		app().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		// Idling delivers the content-change callback to the app's observer, which starts the
		// scan.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(ScanService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theScanStoresNewCameraPhotosOnce() throws Exception {
		String path = addPhoto("DCIM/Camera", "a.jpg", 40, 30, 1000);
		// A photo outside the camera folder, which the assertion below expects the scan to leave
		// out.
		addPhoto("Pictures/Screens", "screen.jpg", 20, 20, 2000);
		runService(ScanService.class, new Intent(app(), ScanService.class));

		Cursor c = items();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("a.jpg", c.getString(0));
		// Size, width, height and fingerprint are expected to match the file on disk: its length,
		// the 40×30 it was drawn at, and its SHA-1.
		assertEquals(new File(path).length(), c.getLong(1));
		assertEquals(40, c.getInt(2));
		assertEquals(30, c.getInt(3));
		assertEquals(Utils.computeSha1(new File(path)), c.getString(4));
		// A freshly scanned item is stored in the JUST_DISCOVERED state, before any upload.
		assertEquals(ItemSyncState.JUST_DISCOVERED.getId(), c.getInt(5));
		c.close();

		// DATE_ADDED counts seconds: the next photo comes a second later
		Thread.sleep(1100);
		addPhoto("DCIM/Camera", "b.jpg", 40, 30, 3000);
		// The second scan should add only b.jpg. Items are listed by created time descending, so b
		// (taken at 3000) comes before a (taken at 1000).
		runService(ScanService.class, new Intent(app(), ScanService.class));
		c = items();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("b.jpg", c.getString(0));
		c.close();
	}

	@Test
	public void loginBacksTheGalleryUpIntoAnAlbumPerFolder() throws Exception {
		addPhoto("DCIM/Camera", "a.jpg", 40, 30, 1000);
		addPhoto("DCIM/Camera", "b.jpg", 30, 40, 2000);

		app().sendBroadcast(new Intent("com.brivelin.android.LOGIN"));
		// Runs every service that LOGIN starts, and those they start in turn, until no started
		// service is left.
		runStartedServices();

		Cursor c = items();
		assertEquals(2, c.getCount());
		while (c.moveToNext()) {
			assertEquals(ItemSyncState.FULLY_SYNCED.getId(), c.getInt(5));
			// Column 6 is the backend's item id, which is set only once the item has been
			// uploaded.
			assertTrue(c.getLong(6) > 0);
		}
		c.close();
		// the folder became an album on the backend, holding both photos
		OtherDevice tablet = new OtherDevice(email);
		// The labels are read as the second device, straight from the backend, to check what the
		// app created there.
		String labels = call("GET", "users/" + tablet.userId + "/labels", tablet.token, null, null).toString();
		// The labels text is passed as the failure message so a failed check shows what the
		// backend held.
		assertTrue(labels, labels.contains("\"label\":\"Camera\"") && labels.contains("\"itemCount\":2"));
		// the first full sync ends with its notification
		final String completed = app().getString(R.string.notification_sync_completed_ticker, app().getString(R.string.app_name));
		waitFor(() -> {
			// it comes a second after the 100% one
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Notification n = shadowOf(notifications()).getNotification(PROGRESS_ID);
			// The ticker text is what tells the completed notification apart from the progress one
			// under the same id.
			return n != null && completed.equals(String.valueOf(n.tickerText));
		});
	}

	@Test
	public void aFullPlanStopsTheBinaryUploadAndTheProgressCanBePaused() throws Exception {
		// another device fills all but one place of the free plan (100 photos)
		OtherDevice tablet = new OtherDevice(email);
		for (int i = 0; i < 99; i++) {
			tablet.addPhoto("t" + i + ".jpg", ("photo " + i).getBytes("UTF-8"));
		}
		// Taken at 3000, 2000 and 1000, so a is the newest and is uploaded first.
		addPhoto("DCIM/Camera", "a.jpg", 40, 30, 3000);
		addPhoto("DCIM/Camera", "b.jpg", 40, 30, 2000);
		addPhoto("DCIM/Camera", "c.jpg", 40, 30, 1000);
		runService(ScanService.class, new Intent(app(), ScanService.class));
		runService(MetadataUploadService.class, new Intent(app(), MetadataUploadService.class));
		// startService leaves the service alive after its work, so the notification still shows
		// its running state with a pause action.
		ServiceController<BinaryUploadService> binary = startService(BinaryUploadService.class, new Intent(app(), BinaryUploadService.class));

		// the newest photo went up, the next one met the full plan, and the run stopped there
		assertEquals(Arrays.asList(ItemSyncState.FULLY_SYNCED.getId(), ItemSyncState.FAILED_TO_UPLOAD_BINARY.getId(),
				ItemSyncState.PARTIALLY_SYNCED.getId()), itemStates());

		Notification progress = shadowOf(notifications()).getNotification(PROGRESS_ID);
		assertEquals(app().getString(R.string.notification_action_pause), progress.actions[0].title.toString());
		binary.destroy();
		// the pause redraws the progress from the statistics cache, filled by a query of its own
		waitFor(() -> DBManager.getInstance().getSyncRatioFromCache() > 0);

		// the pause action turns gallery sync off, and the notification offers to resume
		progress.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(BriveLinCentral.isGallerySync());
		progress = shadowOf(notifications()).getNotification(PROGRESS_ID);
		assertEquals(app().getString(R.string.notification_action_resume), progress.actions[0].title.toString());
		// One of three items synced, so the drawn progress is above zero.
		assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);

		progress.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(BriveLinCentral.isGallerySync());
	}

	@Test
	public void aPhotoEditedBeforeItsFileWentUpIsSentAnewOnceRecovered() throws Exception {
		String path = addPhoto("DCIM/Camera", "a.jpg", 40, 30, 1000);
		runService(ScanService.class, new Intent(app(), ScanService.class));
		runService(MetadataUploadService.class, new Intent(app(), MetadataUploadService.class));
		// Rewriting the file after its metadata went up changes its size and content, so the
		// binary no longer matches what the backend was told.
		FileOutputStream edit = new FileOutputStream(path);
		edit.write(jpeg(50, 30, 0xff00ff00));
		edit.close();
		runService(BinaryUploadService.class, new Intent(app(), BinaryUploadService.class));
		assertEquals(Arrays.asList(ItemSyncState.FAILED_TO_UPLOAD_BINARY_WRONG_METADATA.getId()), itemStates());

		// plugging the charger in recovers the failed items and syncs them again
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
		runStartedServices();
		// After recovery the edited item is uploaded again and ends FULLY_SYNCED.
		assertEquals(Arrays.asList(ItemSyncState.FULLY_SYNCED.getId()), itemStates());
	}

	@Test
	public void downloadBringsInWhatAnotherDeviceAdded() throws Exception {
		OtherDevice tablet = new OtherDevice(email);
		long trip = tablet.addLabel("Trip");
		// The photo is filed under the Trip label, so the download should bring that label in as
		// well.
		final long itemId = tablet.addPhoto("beach.jpg", jpeg(30, 20, 0xff336699), trip);

		// the backend's push tells of the new storage state
		push("storageChanged", "storage", tablet.storage());

		// The item is found by the backend id, which shows it came from the download and not from
		// a local scan.
		Cursor c = app().getContentResolver().query(BriveLinContract.Items.CONTENT_URI,
				new String[] { BriveLinContract.Items.ITEM_CAPTION, BriveLinContract.Items.ITEM_STATE_UPLOAD },
				BriveLinContract.Items.ITEM_ID + "=?", new String[] { String.valueOf(itemId) }, null);
		assertTrue(c.moveToFirst());
		assertEquals("beach.jpg", c.getString(0));
		assertEquals(ItemSyncState.FULLY_SYNCED.getId(), c.getInt(1));
		c.close();
		// Labels and sources may be written after the item, so they are waited for. "Tablet" is
		// the device name OtherDevice signs in with.
		waitFor(() -> count(BriveLinContract.Labels.CONTENT_URI, BriveLinContract.Labels.LABEL_NAME + "='Trip'") == 1
				&& count(BriveLinContract.Sources.CONTENT_URI, BriveLinContract.Sources.SOURCE_NAME + "='Tablet'") == 1);
	}

	private static Cursor items() {
		// The column order fixes the indices used by the tests: caption 0, size 1, width 2, height
		// 3, fingerprint 4, state 5, id 6. The ordering puts the newest item first.
		return app().getContentResolver().query(BriveLinContract.Items.CONTENT_URI, new String[] {
				BriveLinContract.Items.ITEM_CAPTION, BriveLinContract.Items.ITEM_SIZE, BriveLinContract.Items.ITEM_WIDTH,
				BriveLinContract.Items.ITEM_HEIGHT, BriveLinContract.Items.ITEM_LOCAL_FINGERPRINT,
				BriveLinContract.Items.ITEM_STATE_UPLOAD, BriveLinContract.Items.ITEM_ID }, null, null,
				BriveLinContract.Items.ITEM_CREATED + " DESC");
	}

	private static int count(android.net.Uri uri, String selection) {
		// All rows matching the selection are counted, and the cursor is closed before the count
		// is returned.
		Cursor c = app().getContentResolver().query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
