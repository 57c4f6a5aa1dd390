/*
 * Exercises the app's content provider through Robolectric's ContentResolver while a user with id
 * 7 is signed in. BriveLinCentral is seeded from a JSON Skeleton before each test and cleared
 * after it. The tests cover insert URIs, restricting queries to the signed-in user, per-month
 * grouping, update and delete counts, and how the statistics treat an item inserted twice. The
 * last test upgrades a hand-written row from schema 11 to 12 and compares the filled date columns
 * with the values TemporaryDbUtil computes for new items.
 */
package com.brivelin.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBUtils;
import com.brivelin.db.TemporaryDbUtil;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.model.Skeleton;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BriveLinProviderTest {

	private ContentResolver resolver;

	@Before
	public void signIn() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The userId 7 here is what makes rows inserted with user 7 visible and rows with user 8
		// hidden.
		BriveLinCentral.setData(new Gson().fromJson("{\"accessToken\":\"t\",\"storage\":{},"
				+ "\"user\":{\"userId\":7,\"email\":\"bo@example.com\",\"services\":[],\"devices\":[]}}", Skeleton.class));
	}

	@After
	public void signOut() {
		BriveLinCentral.removeData();
	}

	private Uri insertItem(long userId, String fingerprint, int year, int month) {
		ContentValues values = new ContentValues();
		values.put(BriveLinContract.Items.ITEM_USER_ID, userId);
		values.put(BriveLinContract.Items.ITEM_LOCAL_FINGERPRINT, fingerprint);
		values.put(BriveLinContract.Items.ITEM_TYPE, "image");
		values.put(BriveLinContract.Items.ITEM_CONTENT_TYPE, "image/jpeg");
		values.put(BriveLinContract.Items.ITEM_YEAR, year);
		values.put(BriveLinContract.Items.ITEM_MONTH, month);
		return resolver.insert(BriveLinContract.Items.CONTENT_URI, values);
	}

	@Test
	public void insertsAndQueriesTheSignedInUsersItems() {
		Uri uri = insertItem(7, "sha-a", 2013, 4);
		insertItem(7, "sha-b", 2013, 4);
		insertItem(7, "sha-c", 2013, 5);
		insertItem(8, "sha-other", 2013, 4);
		// Each test starts with an empty database, so the first inserted row gets id 1.
		assertEquals("content://com.brivelin.android/items/1", uri.toString());

		// the user filter and the caller's selection are joined, with their arguments in order
		Cursor cursor = resolver.query(BriveLinContract.Items.CONTENT_URI, new String[] { "item_local_fingerprint" },
				"item_month=?", new String[] { "4" }, "item_local_fingerprint");
		// Only sha-a and sha-b match: sha-c is in month 5, and sha-other belongs to user 8 and is
		// dropped by the user filter. Sorting by fingerprint puts sha-a first.
		assertNotNull(cursor);
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("sha-a", cursor.getString(0));
		cursor.close();

		Cursor months = resolver.query(BriveLinContract.Items.CONTENT_URI_BY_MONTH, null, null, null, null);
		// User 7 has items in months 4 and 5, so there are two month rows.
		assertEquals(2, months.getCount());
		months.close();

		assertEquals(1, resolver.update(BriveLinContract.Items.CONTENT_URI, values("item_caption", "sea"),
				"item_local_fingerprint=?", new String[] { "sha-c" }));
		// With no selection, only the signed-in user's three rows are deleted; user 8's row is not
		// counted.
		assertEquals(3, resolver.delete(BriveLinContract.Items.CONTENT_URI, null, null));
	}

	@Test
	public void anItemInsertedAgainReplacesItsRowAndIsCountedOnce() {
		// The statistics rows must exist before the inserts, or the query below finds no row to
		// read.
		DBUtils.createStatisticTableRowsForUserIfNotExists(7);
		insertItem(7, "sha-a", 2013, 4);
		// The second insert carries the same fingerprint and replaces the first row, so the
		// JUST_DISCOVERED count stays at 1 instead of 2.
		insertItem(7, "sha-a", 2013, 5);

		Cursor c = resolver.query(BriveLinContract.Statistics.CONTENT_URI, new String[] { "items_count" },
				"item_state_upload=?", new String[] { String.valueOf(ItemSyncState.JUST_DISCOVERED.getId()) }, null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void anUpgradeDatesItemsOnTheScaleOfNewItems() {
		Item item = new Item();
		item.created = 1399723200000L; // 10 May 2014, noon UTC
		BriveLinDatabase helper = new BriveLinDatabase(RuntimeEnvironment.getApplication());
		// Writing through the helper's database bypasses the provider, leaving item_year,
		// item_month and item_day empty, as they are in a row from before the upgrade.
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues row = values("item_local_fingerprint", "sha-old");
		row.put("item_created", item.created);
		row.put("item_type", "image");
		row.put("item_content_type", "image/jpeg");
		db.insert("items", null, row);

		// Called directly so that only the 11-to-12 step runs on the existing row.
		helper.onUpgrade(db, 11, 12);
		Cursor c = db.rawQuery("SELECT item_year, item_month, item_day FROM items", null);
		c.moveToFirst();
		// The expected values come from the same helper used for new items, so the test holds
		// whatever the default time zone is.
		ContentValues expected = TemporaryDbUtil.computeYearMonthDayValues(item);
		assertEquals(expected.getAsInteger("item_year").intValue(), c.getInt(0));
		assertEquals(expected.getAsInteger("item_month").intValue(), c.getInt(1));
		assertEquals(expected.getAsInteger("item_day").intValue(), c.getInt(2));
		c.close();
		helper.close();
	}

	private static ContentValues values(String key, String value) {
		ContentValues values = new ContentValues();
		values.put(key, value);
		return values;
	}
}
