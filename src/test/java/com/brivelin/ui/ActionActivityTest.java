package com.brivelin.ui;

import static com.brivelin.ui.HubTestSupport.day;
import static com.brivelin.ui.HubTestSupport.syncPhotos;
import static com.brivelin.ui.HubTestSupport.texts;
import static com.brivelin.ui.HubTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivelin.lib.R;
import com.brivelin.sync.SyncTestSupport;
import com.brivelin.model.Item;
import com.brivelin.ui.board.ChronicleBoardFragment;
import com.brivelin.ui.board.TimelineBoardFragment;
import com.brivelin.ui.board.widget.FastScrollableAdapter;
import com.brivelin.ui.widget.HeaderListView;
import com.brivelin.ui.widget.PFGridView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The hub: its boards, the side menu and the intents that bring it forward.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionActivityTest {

	@BeforeClass
	public static void startBackend() {
		SyncTestSupport.backend();
	}

	/**
	 * The fragment now shown in the content frame; tests compare its class to tell which board or
	 * screen a click opened.
	 */
	private static Fragment content(ActionActivity hub) {
		return hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static View menu(ActionActivity hub) {
		return hub.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
	}

	/**
	 * A list or grid creates child views only for rows that fit its height. At 4000 px tall, every
	 * row the tests expect gets a child, so getChildCount and getChildAt see them all. The 480 px
	 * width is the same width later passed to getViewHeight, so measured and computed heights can
	 * be compared.
	 */
	private static void layOut(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 4000);
	}

	/** Lets the drawer's slide run to its end: it moves as the screen is drawn. */
	private static void settle(ActionActivity hub) {
		// The drawer's slide advances as the window is drawn, so each pass advances the clock and
		// draws once. Twenty passes of 50 ms give one simulated second.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			hub.getWindow().getDecorView().draw(new Canvas(bitmap));
		}
	}

	private static HeaderListView boardList(ActionActivity hub) {
		return (HeaderListView) content(hub).getView().findViewById(R.id.board_listview);
	}

	/** The texts each row of the board shows, row by row. */
	private static List<String> rows(final HeaderListView list) {
		// Reads only the rows that have child views, so callers lay the list out first; see
		// layOut.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(texts(list.getChildAt(i)).toString());
		}
		return rows;
	}

	/**
	 * Lays the list out again on every poll because rows appear only after the board's data has
	 * loaded. Equality with the expected list means an extra or missing row keeps it waiting until
	 * waitFor times out.
	 */
	private static void waitForRows(final HeaderListView list, final String... expected) throws Exception {
		waitFor("the rows " + Arrays.toString(expected), new Callable<Boolean>() {
			public Boolean call() {
				layOut(list);
				return rows(list).equals(Arrays.asList(expected));
			}
		});
	}

	/**
	 * Worked example of the dates: i % 28 makes i = 28, 29 and 30 fall on June 1, 2 and 3 again,
	 * giving 31 June photos. With two March photos that makes 33 for 2013, plus one for August
	 * 2012.
	 */
	@Test
	public void opensOnTheTimelineWithPhotosByMonthAndYear() throws Exception {
		final ActionActivity hub = HubTestSupport.logIn("Tim").get();
		assertTrue(content(hub) instanceof TimelineBoardFragment);

		long[] taken = new long[34];
		for (int i = 0; i < 31; i++) {
			taken[i] = day(2013, Calendar.JUNE, 1 + i % 28);
		}
		taken[31] = day(2013, Calendar.MARCH, 4);
		taken[32] = day(2013, Calendar.MARCH, 9);
		taken[33] = day(2012, Calendar.AUGUST, 7);
		syncPhotos(hub, taken);

		HeaderListView list = boardList(hub);
		// A month row shows at most 30 of June's 31 photos, with a "show more" entry. The 2012
		// photo is absent because the board shows one year at a time.
		waitForRows(list, "[Jun 2013, 30 of 31 photos, Show more of June 2013]", "[Mar 2013, 2 photos]");
		PFGridView june = (PFGridView) list.getChildAt(0).findViewById(R.id.board_cellview);
		// The grid reference is kept and checked again after "show more". The same grid then holds
		// all 31 photos, so the row's view is reused, not replaced.
		assertEquals(30, june.getAdapter().getCount());
		// the fast scroller's month heights: "show more" counts only where it shows
		FastScrollableAdapter adapter = (FastScrollableAdapter) list.getAdapter();
		// The fast scroller's computed heights must equal the real laid-out heights. Row 0
		// includes the "show more" entry, row 1 has none.
		assertEquals(list.getChildAt(0).getHeight(), adapter.getViewHeight(0, 480));
		assertEquals(list.getChildAt(1).getHeight(), adapter.getViewHeight(1, 480));

		// "show more" loads the rest of the month
		list.getChildAt(0).findViewById(R.id.board_cellview_showmore).performClick();
		waitForRows(list, "[Jun 2013, 31 photos]", "[Mar 2013, 2 photos]");
		assertEquals(31, june.getAdapter().getCount());

		// the year spinner in the action bar switches years
		IcsSpinner years = (IcsSpinner) hub.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
		assertEquals("[2013, 33 photos]", texts(years.getSelectedView()).toString());
		// Calls the listener directly instead of touching the spinner. Position 1 is the second
		// year entry, which the expected row shows to be 2012.
		years.getOnItemSelectedListener().onItemSelected(years, null, 1, 1);
		waitForRows(list, "[Aug 2012, 1 photo]");
	}

	@Test
	public void chronicleShowsPhotosByDayAndOpensOneInThePhotoView() throws Exception {
		// The controller is kept though only its activity is used.
		ActivityController<ActionActivity> controller = HubTestSupport.logIn("Chris");
		ActionActivity hub = controller.get();
		List<Item> photos = syncPhotos(hub, day(2014, Calendar.MAY, 3), day(2014, Calendar.MAY, 3),
				day(2014, Calendar.MAY, 20));
		menu(hub).findViewById(R.id.menu_item_chronicle).performClick();
		assertTrue(content(hub) instanceof ChronicleBoardFragment);

		final HeaderListView list = boardList(hub);
		// Day rows come newest first; the two May 3 photos share one row.
		waitForRows(list, "[May 20, 1 photo]", "[May 3, 2 photos]");
		final GridView day = (GridView) list.getChildAt(1).findViewById(R.id.board_cellview);
		// The day grid fills its cells only after its own layout and loading, hence a separate
		// wait for both cells.
		waitFor("the photos of the day", new Callable<Boolean>() {
			public Boolean call() {
				layOut(list);
				return day.getChildCount() == 2;
			}
		});
		day.getChildAt(0).findViewById(R.id.item_board_cell_body_imageview).performClick();
		// Lets work the click posted to the main looper run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent photoView = shadowOf(hub).getNextStartedActivity();
		assertEquals(PhotoViewActivity.class.getName(), photoView.getComponent().getClassName());
		Item shown = (Item) photoView.getSerializableExtra("extra_image_item");
		// Which of the two May 3 photos sits in the first cell is not pinned down, so either id is
		// accepted.
		assertTrue(shown.itemId == photos.get(0).itemId || shown.itemId == photos.get(1).itemId);
	}

	@Test
	public void sideMenuShowsTheUserAndStorageAndOpensEachScreen() throws Exception {
		ActionActivity hub = HubTestSupport.logIn("Mia").get();
		syncPhotos(hub, day(2014, Calendar.MAY, 3));
		final View menu = menu(hub);
		assertEquals("Mia Tester", ((TextView) menu.findViewById(R.id.menu_header_text)).getText().toString());
		// The storage text depends on a later answer than the sync itself, so it is polled; "1 of
		// " matches the one synced photo.
		waitFor("the storage used", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) menu.findViewById(R.id.menu_progress_text)).getText().toString().startsWith("1 of ");
			}
		});

		// Home opens the menu; the storage entry shows the statistics bubble, Back closes it first
		shadowOf(hub).clickMenuItem(android.R.id.home);
		DrawerLayout drawer = (DrawerLayout) hub.findViewById(R.id.drawer_layout);
		// Without settling, the drawer would still be mid-slide and isDrawerOpen would not yet
		// report it open.
		settle(hub);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		menu.findViewById(R.id.menu_item_storage).performClick();
		PopupWindow bubble = shadowOf(hub.getApplication()).getLatestPopupWindow();
		assertTrue(bubble.isShowing());
		assertTrue(texts(bubble.getContentView()).contains("1 photos synced"));
		// Back is handled in layers: the first press closes only the statistics bubble and leaves
		// the drawer open. The second press closes the drawer. Neither press finishes the hub.
		hub.onBackPressed();
		assertFalse(bubble.isShowing());
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		hub.onBackPressed();
		settle(hub);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertFalse(hub.isFinishing());

		menu.findViewById(R.id.menu_item_sources).performClick();
		assertTrue(content(hub) instanceof SourcesFragment);
		menu.findViewById(R.id.menu_item_albums).performClick();
		assertTrue(content(hub) instanceof AlbumsFragment);
		menu.findViewById(R.id.menu_item_timeline).performClick();
		assertTrue(content(hub) instanceof TimelineBoardFragment);
		menu.findViewById(R.id.menu_item_settings).performClick();
		// Settings and Upgrade open as separate activities, not fragments. getNextStartedActivity
		// takes each intent off the queue, so each assertion sees the one its click started.
		assertEquals(SettingsActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.menu_item_upgrade).performClick();
		assertEquals(UpgradePlanActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNotificationTapBringsTheHubToTheTimeline() throws Exception {
		ActivityController<ActionActivity> controller = HubTestSupport.logIn("Noa");
		ActionActivity hub = controller.get();
		menu(hub).findViewById(R.id.menu_item_albums).performClick();
		assertTrue(content(hub) instanceof AlbumsFragment);

		// The user id and content extras are sent as a notification would carry them; the test
		// only checks that the timeline comes forward.
		Intent tap = new Intent(hub, ActionActivity.class).setAction(ActionActivity.INTENT_ACTION_VIEW_TIMELINE)
				.putExtra("com.brivelin.android.INTENT_EXTRA_USERID", 1L)
				.putExtra("com.brivelin.android.INTENT_EXTRA_CONTENT", 0);
		// Delivered to the running hub as a new intent, it replaces the albums screen with the
		// timeline.
		controller.newIntent(tap);
		assertTrue(content(hub) instanceof TimelineBoardFragment);

		// opened by a tap, the hub keeps the board chosen afterwards through a rotation
		ActivityController<ActionActivity> opened = Robolectric.buildActivity(ActionActivity.class, tap).setup();
		menu(opened.get()).findViewById(R.id.menu_item_albums).performClick();
		opened.recreate();
		assertTrue(content(opened.get()) instanceof AlbumsFragment);
	}

	@Test
	public void sourcesAreListedWithTheirCountsAndOpenTheirBoards() throws Exception {
		ActionActivity hub = HubTestSupport.logIn("Sol").get();
		syncPhotos(hub, day(2014, Calendar.MAY, 3), day(2014, Calendar.MAY, 4));
		menu(hub).findViewById(R.id.menu_item_sources).performClick();

		final GridView sources = (GridView) hub.findViewById(R.id.sources_gridview);
		waitFor("the phone's source with its photos", new Callable<Boolean>() {
			public Boolean call() {
				layOut(sources);
				// Cell 0 is Facebook with no count; cell 1 is the phone's source with its two
				// photos. The wait lasts until the count has loaded.
				return sources.getChildCount() == 2 && texts(sources.getChildAt(1)).equals(Arrays.asList("Robolectric", "2"));
			}
		});
		assertEquals(Arrays.asList("Facebook"), texts(sources.getChildAt(0)));
		sources.performItemClick(sources.getChildAt(1), 1, sources.getAdapter().getItemId(1));
		Intent board = shadowOf(hub).getNextStartedActivity();
		assertEquals(SourcesBoardActivity.class.getName(), board.getComponent().getClassName());
		// The board receives the source's name in lower case while its cell shows it capitalised.
		assertEquals("robolectric", board.getStringExtra("extra_name"));
	}
}
