/*
 * Checks the static PFGridView.calculateGridHeight, which sums row heights for photos at a given
 * column width with a minimum row height and padding, on a two-row adapter and a null one.
 */
package com.brivelin.ui.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.widget.ArrayAdapter;

import com.brivelin.model.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The height a board grid takes, which the boards' fast scroller adds up section by section.
 */
@RunWith(RobolectricTestRunner.class)
public class PFGridViewTest {

	/**
	 * Only width and height are set; they are all the height sum reads here.
	 */
	private static Item photo(int width, int height) {
		Item item = new Item();
		item.width = width;
		item.height = height;
		return item;
	}

	@Test
	public void rowsAreAsHighAsTheirHighestPhotoAtTheColumnWidthAndNoLowerThanTheMinimum() {
		PFGridView grid = new PFGridView(RuntimeEnvironment.getApplication());
		// Read from the grid so the expected sum holds whatever the spacing is.
		int spacing = grid.getVerticalSpacing();
		ArrayAdapter<Item> photos = new ArrayAdapter<Item>(RuntimeEnvironment.getApplication(), 0, Arrays.asList(
				photo(400, 300), photo(100, 200), photo(0, 0), // row 1: a portrait photo, 200 at width 100
				photo(400, 100))); // row 2: a panorama, 25 high, so the minimum 60
		// Expected: top padding 5, row 1 at 200 (100x200 at width 100, where 400x300 gives only
		// 75), one spacing between rows, row 2 at the minimum 60 since 400x100 scales to 25, then
		// bottom padding 7.
		assertEquals(5 + 200 + spacing + 60 + 7,
				PFGridView.calculateGridHeight(photos, new Rect(0, 5, 0, 7), 100, 60));
		// With no adapter only the padding remains: 5 + 7 = 12.
		assertEquals(12, PFGridView.calculateGridHeight(null, new Rect(0, 5, 0, 7), 100, 60));
	}
}
