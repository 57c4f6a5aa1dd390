/*
 * Defines and maintains the app's local SQLite schema: an items table unique per fingerprint and
 * user, comments and likes, labels and sources with their link tables to items, and a statistics
 * table of item counts per upload state and user. onCreate builds tables first, then indexes, then
 * triggers. The triggers remove link rows when an item, label or source is deleted, and they keep
 * statistics counts in step with item inserts, updates and deletes. onUpgrade rebuilds everything
 * and resets stored sync values for very old versions. For later versions it rebuilds the items
 * table with computed date columns and re-runs onCreate to add whatever is missing. The two join
 * helpers produce FROM fragments that restrict link rows to the current user's items.
 */
package com.brivelin.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.TemporaryDbUtil;
import com.brivelin.model.ItemSyncState;
import com.brivelin.utils.Utils;

/**
 * Opened through the framework helper, which calls onCreate on a fresh file and onUpgrade when the
 * stored version is below DATABASE_VERSION.
 */
public class BriveLinDatabase extends SQLiteOpenHelper {
	private static final String TAG = BriveLinDatabase.class.getSimpleName();

	/**
	 * Column default for items.item_id, so rows inserted without a server id all share the value
	 * 0.
	 */
	public static final int    DEFAULT_ITEM_ID = 0;
	/**
	 * Also used by deleteDatabase, so both refer to the same file.
	 */
	private static final String DATABASE_NAME        = "brivelin.db";
	// NOTE: carefully update onUpgrade() when bumping database versions to make sure user data is not lost
	private static final int 	DATABASE_VERSION     = 13;

	public interface Tables {
		String ITEMS = "items";
		String LIKES = "likes";
		String COMMENTS = "comments";
		String LABELS = "labels";
		String LABELS_ITEMS = "labels_items";
		String SOURCES = "sources";
		String SOURCES_ITEMS = "sources_items";
		String STATISTICS = "statistics";
	}

	/**
	 * Builds the join from link rows to items, limited to the current user. The user id is written
	 * straight into the SQL, so BriveLinCentral.getData().user must be set when this is called.
	 */
	public static String getSourceItemsExtendTable() {
		// It is an inner join, so link rows whose item is missing or belongs to another user are
		// left out of the result.
		return Tables.SOURCES_ITEMS +
				" JOIN " + Tables.ITEMS + " ON " + Qualified.ITEM_ITEMS_ID + "=" + Qualified.SOURCES_ITEMS_ITEM_ID +
				" AND " + Qualified.ITEMS_USER_ID + "=" + BriveLinCentral.getData().user.userId;
	}

	/**
	 * Same shape as the sources join, with the same need for a current user when it is called.
	 */
	public static String getLabelsItemsExtendTable() {
		return Tables.LABELS_ITEMS +
				" JOIN " + Tables.ITEMS + " ON " + Qualified.ITEM_ITEMS_ID + "=" + Qualified.LABELS_ITEMS_ITEM_ID +
				" AND " + Qualified.ITEMS_USER_ID + "=" + BriveLinCentral.getData().user.userId;
	}

	/**
	 * Table-qualified names, because label_id and source_id exist both in the link tables and in
	 * labels and sources; they are used in the joins and in trigger bodies.
	 */
	private interface Qualified {
		String LABELS_ITEMS_LABEL_ID = Tables.LABELS_ITEMS + ".label_id";
		String SOURCES_ITEMS_SOURCE_ID = Tables.SOURCES_ITEMS + ".source_id";
		String LABELS_ITEMS_ITEM_ID = Tables.LABELS_ITEMS + ".label_item_id";
		String SOURCES_ITEMS_ITEM_ID = Tables.SOURCES_ITEMS + ".source_item_id";
		String ITEM_ITEMS_ID = Tables.ITEMS + ".item_id";
		String ITEMS_USER_ID = Tables.ITEMS + ".item_user_id";
	}

	/**
	 * Only a column constraint; the link rows are cleaned up by the delete triggers created in
	 * createTriggers.
	 */
	private interface References {
		String ITEM_ITEM_ID = "REFERENCES " + Tables.ITEMS + "(item_id)";
	}

	/**
	 * Every items index starts with item_user_id and item_deleted, matching queries that filter on
	 * the user and on the deleted flag before anything else.
	 */
	private interface Indexes {
		String ITEM_ID = "items_by_itemID_idx";
		String ITEM_GALLERY_ID = "items_by_galleryID_idx";
		String ITEM_YEAR_MONTH_DATE = "items_by_year_month_date_idx";
		String ITEM_DATE = "items_by_date_idx";
		String ITEM_STATE_UPLOAD_DATE = "items_by_state_upload_date_idx";
		String LABEL_ITEMS_LABEL_ID = "label_items_by_sourceID_idx";
		String LABEL_ITEMS_LABEL_ITEM_ID = "label_items_by_itemID_idx";
		String SOURCE_ITEMS_SOURCE_ID = "source_items_by_sourceID_idx";
		String SOURCE_ITEMS_SOURCE_ITEM_ID = "source_items_by_itemID_idx";
	}
	
	private interface Triggers {
		String ITEM_LIKES_DELETE = "item_likes_delete";
		String ITEM_COMMENTS_DELETE = "item_comments_delete";
		String ITEMS_LABELS_DELETE = "items_labels_delete";
		String ITEMS_SOURCES_DELETE = "items_sources_delete";
		String LABELS_ITEMS_DELETE = "labels_items_delete";
		String SOURCES_ITEMS_DELETE = "sources_items_delete";
		String ITEMS_BEFORE_INSERT = "items_before_insert";
		String ITEMS_AFTER_INSERT = "items_after_insert";
		String ITEMS_AFTER_UPDATE = "items_after_update";
		String ITEMS_AFTER_DELETE = "items_after_delete";
	}

	/**
	 * The version passed here decides whether onUpgrade runs on open and with which oldVersion.
	 */
	public BriveLinDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Every statement uses IF NOT EXISTS, so onUpgrade can call this on an existing database and
	 * only the missing tables, indexes and triggers get created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
		createIndexes(db);
		createTriggers(db);
	}

	/**
	 * Create all the tables consumed by the application
	 * @param db the database to use
	 */
	private void createTables(SQLiteDatabase db) {
		// Create this first because other tables have foreign keys
		createItemsTable(db);

        // Comments and likes
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.COMMENTS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "comment_item_id INTEGER " + References.ITEM_ITEM_ID + ","
				+ "comment_created INTEGER DEFAULT 0, "
				+ "comment_from_id INTEGER DEFAULT 0, "
				+ "comment_from_name TEXT,"
				+ "comment_content TEXT, "
				+ "UNIQUE (" +  BaseColumns._ID + ") ON CONFLICT REPLACE)");
		// The UNIQUE on _ID with REPLACE means inserting a row with an existing _ID overwrites
		// that row instead of failing.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.LIKES + " ("
				+ BaseColumns._ID + "  INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "like_item_id INTEGER " + References.ITEM_ITEM_ID + ","
				+ "like_created INTEGER DEFAULT 0, "
				+ "like_from_id INTEGER DEFAULT 0, "
				+ "like_from_name TEXT,"
				+ "UNIQUE (" +  BaseColumns._ID + ") ON CONFLICT REPLACE)");
        // Links
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.LABELS_ITEMS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "label_id INTEGER DEFAULT 0, "
				+ "label_item_id INTEGER " + References.ITEM_ITEM_ID + ","
				+ "UNIQUE (label_id, "
						+ "label_item_id) ON CONFLICT REPLACE)");
		// Linking the same source and item twice replaces the earlier link row, so each pair
		// appears at most once.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.SOURCES_ITEMS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "source_id INTEGER DEFAULT 0, "
				+ "source_item_id INTEGER " + References.ITEM_ITEM_ID + ","
				+ "UNIQUE (source_id, "
						+ "source_item_id) ON CONFLICT REPLACE)");
        // Labels and sources
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.LABELS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

				+ "label_id INTEGER DEFAULT 0, "
				+ "label_name TEXT, "
				+ "label_user_id INTEGER DEFAULT 0,"
				+ "label_item_count INTEGER DEFAULT 0, "
				+ "label_item_newest INTEGER DEFAULT 0, "
				+ "label_item_oldest INTEGER DEFAULT 0, "
				+ "label_last_modified INTEGER DEFAULT 0, "
				+ "label_hidden INTEGER DEFAULT 0, "
				+ "label_fallback_cover_local_id INTEGER DEFAULT -1, "
				+ "UNIQUE (" +  BaseColumns._ID + "), "
				+ "UNIQUE (label_id) ON CONFLICT IGNORE)");
		// The conflict rules differ on purpose: a source inserted with an existing source_id
		// replaces the old row, while a label inserted with an existing label_id is dropped and
		// the stored label is kept.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.SOURCES + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "source_id INTEGER DEFAULT 0, "
				+ "source_name TEXT, "
				+ "source_user_id INTEGER DEFAULT 0,"
				+ "description TEXT, "
				+ "source_type TEXT, "
				+ "source_icon TEXT, "
				+ "source_item_count INTEGER DEFAULT 0, "
				+ "source_item_newest INTEGER DEFAULT 0, "
				+ "source_item_oldest INTEGER DEFAULT 0, "
				+ "source_last_modified INTEGER DEFAULT 0, "
				+ "UNIQUE (" +  BaseColumns._ID + "), "
				+ "UNIQUE (source_id) ON CONFLICT REPLACE)");

		// STATISTICS
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.STATISTICS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "item_state_upload INTEGER, "
				+ "user_id INTEGER, "
				+ "items_count INTEGER DEFAULT 0, "
				+ "UNIQUE (item_state_upload, "
						+ "user_id) ON CONFLICT IGNORE)");
	}

	/**
	 * Shared by onCreate and replaceYearmonth. Inserting a second row with the same fingerprint
	 * and user deletes the first and stores the new one with a new _ID. New rows start in the
	 * JUST_DISCOVERED upload state unless a state is given.
	 */
	private void createItemsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.ITEMS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "revision INTEGER DEFAULT 0,"
				+ "item_id INTEGER DEFAULT " + DEFAULT_ITEM_ID + ","
				+ "item_created INTEGER DEFAULT 0,"
				+ "item_modified INTEGER DEFAULT 0,"
				+ "item_uploaded INTEGER DEFAULT 0,"
				+ "item_owner_id INTEGER DEFAULT 0,"
				+ "item_user_id INTEGER DEFAULT 0,"
				+ "item_local_id INTEGER DEFAULT 0, "
				+ "item_local_path TEXT, "
				+ "item_local_folder TEXT, "
				+ "item_local_fingerprint TEXT NOT NULL, "
				+ "item_local_fingerprint_algorithm INTEGER DEFAULT 1, "
				+ "item_state_upload INTEGER DEFAULT " + ItemSyncState.JUST_DISCOVERED.getId()+ ","
				+ "item_year INTEGER DEFAULT 0, "
				+ "item_month INTEGER DEFAULT 0, "
				+ "item_day INTEGER DEFAULT 0, "
				+ "item_height INTEGER DEFAULT 0,"
				+ "item_width INTEGER DEFAULT 0,"
				+ "item_type TEXT NOT NULL,"
				+ "item_content_type TEXT NOT NULL, "
				+ "item_caption TEXT, "
				+ "item_size INTEGER DEFAULT 0, "
				+ "item_uploadedsize INTEGER DEFAULT 0, "
				+ "item_deleted INTEGER DEFAULT 0, "
				+ "UNIQUE (item_local_fingerprint, item_user_id) ON CONFLICT REPLACE)");
	}

	/**
	 * Create all the indexes used in the Database
	 * @param db the database to use
	 */
	private void createIndexes(SQLiteDatabase db) {
		// Supports lookups by server item id within one user's non-deleted rows.
		db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.ITEM_ID + " ON " + Tables.ITEMS +
				"(item_user_id,"
					+ "item_deleted,"
					+ "item_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.ITEM_GALLERY_ID + " ON " + Tables.ITEMS +
				"(item_user_id,"
					+ "item_deleted,"
					+ "item_local_id)");
		// The date parts come before item_created, so one user's items can be read grouped by
		// year, month and day and ordered by time within a day.
		db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.ITEM_YEAR_MONTH_DATE + " ON " + Tables.ITEMS +
				"(item_user_id,"
				+ "item_deleted,"
				+ "item_year,"
				+ "item_month,"
				+ "item_day,"
				+ "item_created)");
		db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.ITEM_DATE + " ON " + Tables.ITEMS +
				"(item_user_id,"
				+ "item_deleted,"
				+ "item_created)");
		db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.ITEM_STATE_UPLOAD_DATE + " ON " + Tables.ITEMS +
				"(item_user_id,"
				+ "item_deleted,"
				+ "item_state_upload,"
				+ "item_created)");
		// The link-table indexes serve both directions: all items of a label or source, and all
		// labels or sources of an item.
		db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.LABEL_ITEMS_LABEL_ID + " ON " + Tables.LABELS_ITEMS +
				"(label_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.LABEL_ITEMS_LABEL_ITEM_ID + " ON " + Tables.LABELS_ITEMS +
				"(label_item_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.SOURCE_ITEMS_SOURCE_ID + " ON " + Tables.SOURCES_ITEMS +
				"(source_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.SOURCE_ITEMS_SOURCE_ITEM_ID + " ON " + Tables.SOURCES_ITEMS +
				"(source_item_id)");
	}

	/**
	 * The statistics triggers only UPDATE rows; when no row exists yet for a state and user pair,
	 * the count change is silently lost.
	 */
	private void createTriggers(SQLiteDatabase db) {
		// Links are matched on the server item_id, not _ID. Deleting an item whose item_id is
		// still 0 therefore removes every link whose label_item_id is 0.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.ITEMS_LABELS_DELETE  + " AFTER DELETE ON " + Tables.ITEMS
				+ " BEGIN DELETE FROM " + Tables.LABELS_ITEMS
						+ "  WHERE " + Qualified.LABELS_ITEMS_ITEM_ID
								+ "=old.item_id"
						+ "; END;");
		db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.ITEMS_SOURCES_DELETE  + " AFTER DELETE ON " + Tables.ITEMS
				+ " BEGIN DELETE FROM " + Tables.SOURCES_ITEMS
						+ "  WHERE " + Qualified.SOURCES_ITEMS_ITEM_ID
								+ "=old.item_id"
						+ "; END;");
		// Deleting a label removes its links by label_id; the items themselves are untouched.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.LABELS_ITEMS_DELETE  + " AFTER DELETE ON " + Tables.LABELS
				+ " BEGIN DELETE FROM " + Tables.LABELS_ITEMS
						+ "  WHERE " + Qualified.LABELS_ITEMS_LABEL_ID
								+ "=old.label_id"
						+ "; END;");
		db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.SOURCES_ITEMS_DELETE  + " AFTER DELETE ON " + Tables.SOURCES
				+ " BEGIN DELETE FROM " + Tables.SOURCES_ITEMS
						+ "  WHERE " + Qualified.SOURCES_ITEMS_SOURCE_ID
								+ "=old.source_id"
						+ "; END;");
		// STATISTICS
		// A row replaced through the items UNIQUE ON CONFLICT REPLACE rule does not fire the delete
		// trigger, so a live row with the same fingerprint and user is subtracted before the insert.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.ITEMS_BEFORE_INSERT + " BEFORE INSERT ON " + Tables.ITEMS
				+ " BEGIN UPDATE " + Tables.STATISTICS
						+ " SET items_count=items_count-1"
						+ " WHERE user_id=new.item_user_id"
						+ " AND item_state_upload IN (SELECT item_state_upload FROM " + Tables.ITEMS
						+ " WHERE item_local_fingerprint=new.item_local_fingerprint"
						+ " AND item_user_id=new.item_user_id AND item_deleted=0)"
					+ "; END;");
		// Example with the before-insert trigger: a live item in state A replaced by a new row
		// with the same fingerprint and user in state B gives A minus 1 and then B plus 1, so the
		// item moves between counts instead of being counted twice.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.ITEMS_AFTER_INSERT  + " AFTER INSERT ON " + Tables.ITEMS
				+ " BEGIN UPDATE " + Tables.STATISTICS
						// dont add to statistics deleted elements
						+ " SET items_count=items_count+1"
						+ " WHERE item_state_upload=new.item_state_upload"
						+ " AND new.item_deleted=0"
						+ " AND user_id=new.item_user_id"
					+ "; END;");
		// Each UPDATE applies to exactly one case. A live row moving from state 1 to 2 gets plus 1
		// on 2 and minus 1 on 1. Going from live to deleted gives minus 1 on the old state. Going
		// from deleted to live gives plus 1 on the new state. Two deleted rows change nothing. An
		// update that keeps the state adds 1 and subtracts 1 from the same row, a net of zero.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.ITEMS_AFTER_UPDATE  + " AFTER UPDATE ON " + Tables.ITEMS
				+ " FOR EACH ROW BEGIN"
				+ " UPDATE " + Tables.STATISTICS   // increase new upload statistics
						+ " SET items_count=items_count+1"
						+ " WHERE item_state_upload=new.item_state_upload"
						+ " AND new.item_deleted=0"
						+ " AND old.item_deleted=0"
						+ " AND user_id=new.item_user_id"
						+ ";"
				+ "UPDATE " + Tables.STATISTICS  // decrease old upload types statistics
					+ " SET items_count=items_count-1"
					+ " WHERE item_state_upload=old.item_state_upload"
					+ " AND new.item_deleted=0"
					+ " AND old.item_deleted=0"
					+ " AND user_id=old.item_user_id"
					+ ";"
				+ "UPDATE " + Tables.STATISTICS  // decrease this statistics when deleting
					+ " SET items_count=items_count-1"
					+ " WHERE item_state_upload=old.item_state_upload"
					+ " AND new.item_deleted=1"
					+ " AND old.item_deleted=0"
					+ " AND user_id=new.item_user_id"
					+ ";"
				+ "UPDATE " + Tables.STATISTICS  // count the item again when it is no longer deleted
					+ " SET items_count=items_count+1"
					+ " WHERE item_state_upload=new.item_state_upload"
					+ " AND new.item_deleted=0"
					+ " AND old.item_deleted=1"
					+ " AND user_id=new.item_user_id"
						+ "; END;");
		// The mirror of the insert trigger: only rows that were still counted, those with
		// item_deleted=0, are subtracted.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.ITEMS_AFTER_DELETE  + " AFTER DELETE ON " + Tables.ITEMS
				+ " BEGIN UPDATE " + Tables.STATISTICS  // decrease all statistics
						// dont decrease delete elements
						+ " SET items_count=items_count-1"
						+ " WHERE item_state_upload=old.item_state_upload"
						+ " AND old.item_deleted=0"
						+ " AND user_id=old.item_user_id"
					+ "; END;");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Below version 6 nothing is migrated. All objects are dropped and recreated empty, and
		// the stored sync markers are reset so the data is fetched again.
		if(oldVersion < 6){
			Log.i(TAG, "Upgrade the database from the version " + oldVersion + " to " + newVersion);
			BriveLinCentral.putLong("local_head_revision", 0L);  // force the resync

			// Names that onCreate never creates are dropped too; IF EXISTS makes each drop a no-op
			// when the object is absent.
			db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEM_LIKES_DELETE);
			db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEM_COMMENTS_DELETE);
			db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEMS_LABELS_DELETE);
			db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEMS_SOURCES_DELETE);
			db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEMS_AFTER_DELETE);
			db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEMS_AFTER_INSERT);
			db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEMS_AFTER_UPDATE);
			db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.SOURCES_ITEMS_DELETE);
			db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.LABELS_ITEMS_DELETE);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.ITEMS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.COMMENTS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.LIKES);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.LABELS_ITEMS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.SOURCES_ITEMS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.LABELS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.SOURCES);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.STATISTICS);
			// Runs after every drop, so the new tables get their indexes and triggers in the
			// normal order.
			onCreate(db);
			BriveLinCentral.putLong("latestAddedDate", -1L);
			// Sends an app-wide broadcast with this action once the empty schema is in place.
			Utils.sendBroadcast(BriveLinApplication.getInstance(), "com.brivelin.android.SIGNUP");
		} else {
			// From versions 6 to 10 the statistics triggers and table are rebuilt as well as the
			// item dates. Version 11 only needs the item dates, version 12 only the items trigger
			// before insert. Version 13 or higher falls through with no change.
			if (oldVersion < 11) {
				// drop triggers
				db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEMS_AFTER_DELETE);
				// These are dropped so the statistics triggers are recreated by onCreate together
				// with the rebuilt statistics table.
				db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEMS_AFTER_INSERT);
				db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEMS_AFTER_UPDATE);
				// drop statistics table
				db.execSQL("DROP TABLE IF EXISTS " + Tables.STATISTICS);
				// Must run before onCreate. The renamed old table takes its indexes and triggers
				// with it and drops them at the end, and onCreate then recreates them on the new
				// items table.
				replaceYearmonth(db);
				onCreate(db);
			} else if (oldVersion < 12) {
				replaceYearmonth(db);
				// Version 11 already has current statistics, so only the item dates are rebuilt.
				onCreate(db);
			} else if (oldVersion < 13) {
				// Version 12 has everything except the before-insert trigger, which onCreate adds
				// because all other objects already exist.
				onCreate(db);
			}
		}
	}

	/**
	 * Rename, create a fresh items table, copy the rows across, then drop the copy. The rows are
	 * copied before any trigger exists on the new table, so the statistics counts are not touched
	 * by the copy.
	 */
	private void replaceYearmonth(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + Tables.ITEMS + " RENAME TO " + Tables.ITEMS + "_old;");
		createItemsTable(db);

		String itemsColumns = itemsColumnsString();
		// The same column string is used on both sides, so the insert and select lists line up.
		// _ID is left out, so copied rows get new ids, while links stay valid because they use
		// item_id. Rows that clash on fingerprint and user collapse under the REPLACE rule.
		db.execSQL("INSERT INTO " + Tables.ITEMS + "(" + itemsColumns + newDateColumns()+") SELECT "
				+ itemsColumns+ dateFromOldColumns()+" FROM " + Tables.ITEMS + "_old;");
		db.execSQL("DROP TABLE " + Tables.ITEMS + "_old;");
	}

	/**
	 * The leading comma lets this follow the column list directly, giving
	 * ",item_year,item_month,item_day".
	 */
	private String newDateColumns() {
		return new StringBuilder(",")
				.append("item_year").append(",")
				.append("item_month").append(",")
				.append("item_day")
				.toString();
	}

	/**
	 * item_created is in milliseconds, so it is divided by 1000 for 'unixepoch', then taken in the
	 * device's zone as new rows are. Month gets 1 subtracted from its text value (zero-based, as
	 * Calendar.MONTH); the day stays the day of the month. Example: item_created = 0 in UTC gives
	 * year '1970', month 1-1 = 0 and day 1.
	 */
	private String dateFromOldColumns() {
		return new StringBuilder(",")
				.append("strftime('%Y', ").append("item_created").append("/1000, 'unixepoch', 'localtime') as ").append("item_year").append(",")
				.append("strftime('%m', ").append("item_created").append("/1000, 'unixepoch', 'localtime')-1 as ").append("item_month").append(",")
				.append("strftime('%d', ").append("item_created").append("/1000, 'unixepoch', 'localtime') as ").append("item_day")
				.toString();
	}

	/**
	 * Builds a comma-separated column list from TemporaryDbUtil.ITEM_PROJECTION, skipping the
	 * qualified _ID and the three date columns, which are computed instead of copied.
	 */
	private String itemsColumnsString() {
		final StringBuilder resultBuilder = new StringBuilder();
		for (String columnName : TemporaryDbUtil.ITEM_PROJECTION) {
			if (!(columnName.equals(Tables.ITEMS + "." + BaseColumns._ID) || columnName.equals("item_year") || columnName.equals("item_month") || columnName.equals("item_day"))) {
				resultBuilder.append(columnName);
				resultBuilder.append(',');
			}
		}
		// Removes the trailing comma. If no column survived the filter, the builder is empty and
		// this delete with a start of -1 throws.
		resultBuilder.delete(resultBuilder.length()-1, resultBuilder.length());
		return resultBuilder.toString();
	}

	/**
	 * Removes the whole file through the Context; the helper recreates it through onCreate on the
	 * next open.
	 */
	static void deleteDatabase(Context context) {
		Log.w(TAG, "Delete the database " + DATABASE_NAME);
		context.deleteDatabase(DATABASE_NAME);
	}
}
