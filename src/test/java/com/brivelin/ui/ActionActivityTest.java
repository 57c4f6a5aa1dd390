package com.brivelin.ui;

import static com.brivelin.ui.HubTestSupport.photo;
import static com.brivelin.ui.HubTestSupport.texts;
import static com.brivelin.ui.HubTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.brivelin.lib.R;
import com.brivelin.model.Item;
import com.brivelin.ui.board.TimelineBoardFragment;
import com.brivelin.ui.widget.HeaderListView;
import com.brivelin.ui.widget.PFGridView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The hub: its boards, the side menu and the intents that bring it forward.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionActivityTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		HubTestSupport.startBackend();
	}

	@AfterClass
	public static void stopBackend() {
		HubTestSupport.stopBackend();
	}

	private static Fragment content(ActionActivity hub) {
		return hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static HeaderListView boardList(ActionActivity hub) {
		return (HeaderListView) content(hub).getView().findViewById(R.id.board_listview);
	}

	/** The texts each row of the board shows, row by row. */
	private static List<String> rows(final HeaderListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(texts(list.getChildAt(i)).toString());
		}
		return rows;
	}

	private static void waitForRows(final HeaderListView list, final String... expected) throws Exception {
		waitFor("the rows " + Arrays.toString(expected), new Callable<Boolean>() {
			public Boolean call() {
				list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 480, 4000);
				return rows(list).equals(Arrays.asList(expected));
			}
		});
	}

	@Test
	public void opensOnTheTimelineWithPhotosByMonthAndYear() throws Exception {
		final ActionActivity hub = HubTestSupport.logIn("Tim").get();
		assertTrue(content(hub) instanceof TimelineBoardFragment);

		List<Item> photos = new ArrayList<Item>();
		for (int i = 1; i <= 31; i++) {
			photos.add(photo(i, 2013, Calendar.JUNE, 1 + i % 28));
		}
		photos.add(photo(40, 2013, Calendar.MARCH, 4));
		photos.add(photo(41, 2013, Calendar.MARCH, 9));
		photos.add(photo(42, 2012, Calendar.AUGUST, 7));
		HubTestSupport.storeDownloaded(hub, photos);

		HeaderListView list = boardList(hub);
		waitForRows(list, "[Jun 2013, 30 of 31 photos, Show more of June 2013]", "[Mar 2013, 2 photos]");
		PFGridView june = (PFGridView) list.getChildAt(0).findViewById(R.id.board_cellview);
		assertEquals(30, june.getAdapter().getCount());

		// "show more" loads the rest of the month
		list.getChildAt(0).findViewById(R.id.board_cellview_showmore).performClick();
		waitForRows(list, "[Jun 2013, 31 photos]", "[Mar 2013, 2 photos]");
		assertEquals(31, june.getAdapter().getCount());

		// the year spinner in the action bar switches years
		IcsSpinner years = (IcsSpinner) hub.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
		assertEquals("[2013, 33 photos]", texts(years.getSelectedView()).toString());
		years.getOnItemSelectedListener().onItemSelected(years, null, 1, 1);
		waitForRows(list, "[Aug 2012, 1 photo]");
	}
}
