/*
 * Serves the app's SQLite data through content URIs. A UriMatcher maps each path to a code, and
 * most codes are turned into a SelectionBuilder that names a table or joined view and adds a
 * filter on the signed-in user's id. Queries for grouped monthly or daily counts are built inline
 * in query. Inserts pick a conflict strategy per table. Deleting the base URI wipes and recreates
 * the database. onCreate must run first: it sets the static matcher and the database helper that
 * every other method uses, and most operations do nothing without a user token.
 */
package com.brivelin.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Label;
import com.brivelin.model.Skeleton;
import com.brivelin.utils.SelectionBuilder;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class BriveLinProvider extends ContentProvider {
	private static final String TAG = BriveLinProvider.class.getSimpleName();
	/**
	 * Set to the package name in onCreate; the matcher below registers its paths under
	 * BriveLinContract.CONTENT_AUTHORITY, not under this value.
	 */
	public static String authorityName;

	/**
	 * deleteDatabase replaces this helper, so each call fetches its database from this field again
	 * instead of holding an older reference.
	 */
	private BriveLinDatabase mOpenHelper;

	/**
	 * Codes are grouped by hundreds, one range per table: items 1xx, sources_items 2xx,
	 * labels_items 3xx, labels 4xx, sources 5xx, statistics 6xx. The x50 codes are the grouped
	 * count queries.
	 */
	private static final int ITEMS = 100;
	private static final int ITEMS_ID = 101;
	private static final int ITEMS_ITEM_ID = 102;
	private static final int ITEMS_ID_LIKES = 103;
	private static final int ITEMS_ID_COMMENTS = 104;
	private static final int ITEMS_ID_LABELS = 105;
	private static final int ITEMS_ID_SOURCES = 106;
	private static final int ITEMS_SOURCES_EXTEND = 107;

	private static final int ITEMS_BY_MONTH = 150;
	private static final int ITEMS_BY_DAY = 151;

	private static final int SOURCES_ITEMS = 200;
	private static final int SOURCES_ITEMS_ITEMS = 201;

	private static final int SOURCES_ITEMS_BY_MONTH = 250;

	private static final int LABELS_ITEMS = 300;
	private static final int LABELS_ITEMS_ITEMS = 301;
	private static final int LABELS_ITEMS_BY_MONTH = 350;

	private static final int LABELS = 400;
	private static final int LABELS_ID = 401;

	private static final int SOURCES = 500;

	private static final int STATISTICS = 600;

	/**
	 * Static but assigned only in onCreate, so it is null until the provider has been created.
	 */
	private static UriMatcher sUriMatcher;

	/**
	 * A "*" matches exactly one path segment. So items/42 maps to ITEMS_ID, while items/42/likes
	 * matches only the longer pattern and maps to ITEMS_ID_LIKES.
	 */
	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = BriveLinContract.CONTENT_AUTHORITY;

		matcher.addURI(authority, "items", ITEMS);
		matcher.addURI(authority, "items/*", ITEMS_ID);
		matcher.addURI(authority, "items/*/itemsId", ITEMS_ITEM_ID);
		matcher.addURI(authority, "items/*/likes", ITEMS_ID_LIKES);
		matcher.addURI(authority, "items/*/comments", ITEMS_ID_COMMENTS);
		matcher.addURI(authority, "items/*/labels_items", ITEMS_ID_LABELS);
		matcher.addURI(authority, "items/*/sources_items", ITEMS_ID_SOURCES);
		matcher.addURI(authority, "items_sources", ITEMS_SOURCES_EXTEND);
		matcher.addURI(authority, "items_by_month", ITEMS_BY_MONTH);
		matcher.addURI(authority, "items_by_day", ITEMS_BY_DAY);

		matcher.addURI(authority, "sources_items", SOURCES_ITEMS);
		matcher.addURI(authority, "sources_items/*", SOURCES_ITEMS_ITEMS);
		matcher.addURI(authority, "sources_items/*/months",
				SOURCES_ITEMS_BY_MONTH);

		matcher.addURI(authority, "labels_items", LABELS_ITEMS);
		matcher.addURI(authority, "labels_items/*", LABELS_ITEMS_ITEMS);
		matcher.addURI(authority, "labels_items/*/months", LABELS_ITEMS_BY_MONTH);

		matcher.addURI(authority, "labels", LABELS);
		matcher.addURI(authority, "labels/*", LABELS_ID);

		matcher.addURI(authority, "sources", SOURCES);

		matcher.addURI(authority, "statistics", STATISTICS);

		return matcher;
	}

	@Override
	public boolean onCreate() {
		authorityName = getContext().getPackageName();
		sUriMatcher = buildUriMatcher();
		mOpenHelper = new BriveLinDatabase(getContext());
		return true;
	}

	/**
	 * Delete the database and open a new helper
	 */
	private void deleteDatabase() {
		// The helper is closed before the file is removed so no open connection remains. A fresh
		// helper is built afterwards so later calls in this process still find a database.
		mOpenHelper.close();
		Context context = getContext();
		BriveLinDatabase.deleteDatabase(context);
		mOpenHelper = new BriveLinDatabase(getContext());
	}

	@Override
	public String getType(Uri uri) {
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case ITEMS:
			return "vnd.android.cursor.dir/vnd.brivelin.item";
		case ITEMS_ID_LIKES:
			return "vnd.android.cursor.dir/vnd.brivelin.like";
		case ITEMS_ID_COMMENTS:
			return "vnd.android.cursor.dir/vnd.brivelin.comment";
		case ITEMS_ID:
			return "vnd.android.cursor.item/vnd.brivelin.item";
		case ITEMS_ID_LABELS:
			return "vnd.android.cursor.dir/vnd.brivelin.item";
		case ITEMS_ID_SOURCES:
			return "vnd.android.cursor.dir/vnd.brivelin.item";
		case ITEMS_ITEM_ID:
			return "vnd.android.cursor.item/vnd.brivelin.item";
		case ITEMS_BY_MONTH:
			return "vnd.android.cursor.dir/vnd.brivelin.item";
		case ITEMS_BY_DAY:
			return "vnd.android.cursor.dir/vnd.brivelin.item";

		case LABELS_ITEMS:
			return "vnd.android.cursor.dir/vnd.brivelin.label_items";
		case LABELS_ITEMS_ITEMS:
			return "vnd.android.cursor.dir/vnd.brivelin.item";
		case LABELS_ITEMS_BY_MONTH:
			return "vnd.android.cursor.dir/vnd.brivelin.item";
		case SOURCES_ITEMS:
			return "vnd.android.cursor.dir/vnd.brivelin.sources_items";
		case SOURCES_ITEMS_ITEMS:
			return "vnd.android.cursor.dir/vnd.brivelin.item";
		case SOURCES_ITEMS_BY_MONTH:
			return "vnd.android.cursor.dir/vnd.brivelin.item";

		case LABELS:
			return "vnd.android.cursor.dir/vnd.brivelin.label";

		case SOURCES:
			return "vnd.android.cursor.dir/vnd.brivelin.sources";

		case STATISTICS:
			return "vnd.android.cursor.dir/vnd.brivelin.statistics";
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Without a token the caller gets a null cursor instead of an exception.
		if (BriveLinCentral.isEmptyToken()) {
			Log.e(TAG, "The user token is empty: can't query");
			return null;
		}
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		final int match = sUriMatcher.match(uri);
		Cursor cursor = null;
		SelectionBuilder builder;
		Skeleton data = BriveLinCentral.getData();
		// With no stored data the id falls back to -1, so the where clause still has an argument.
		final String userId = String.valueOf(data==null?-1L:data.user.userId);
		switch (match) {
		// Produces one row per year and month with a COUNT(*) named _count. For example, three
		// items from March and one from April give two rows, with _count 3 and 1. The caller's
		// projection and sortOrder are ignored here; only the caller's selection is appended.
		case ITEMS_BY_MONTH:
			builder =new SelectionBuilder();
			builder.table("items");
			builder.where("item_user_id=?", userId);
			builder.where(selection, selectionArgs);
			cursor = builder.query(db, new String[]{"COUNT(*) as _count"
					,"item_year","item_month"}, "item_year,item_month", null, "item_created DESC", null);
			break;
		case ITEMS_BY_DAY:
			builder =new SelectionBuilder();
			builder.table("items");
			builder.where("item_user_id=?", userId);
			builder.where(selection, selectionArgs);
			cursor = builder.query(db, new String[]{"COUNT(*) as _count"
					,"item_year","item_month","item_day"}, "item_year,item_month,item_day", null, "item_created DESC", null);
			break;
		case SOURCES_ITEMS_BY_MONTH:
			final String soureceId = BriveLinContract.SourceItems.getSourceId(uri);
			builder =new SelectionBuilder();
			builder.table(BriveLinDatabase.getSourceItemsExtendTable());
			builder.where("item_user_id=?", userId);
			builder.where("source_id=?", soureceId);
			builder.where(selection, selectionArgs);
			cursor = builder.query(db, new String[]{"COUNT(*) as _count"
					,"item_year","item_month","item_day"}, "item_year,item_month", null, "item_created DESC", null);
			break;
	
		case LABELS_ITEMS_BY_MONTH:
			final String labelsId = BriveLinContract.LabelItems.getLabelId(uri);
			builder =new SelectionBuilder();
			builder.table(BriveLinDatabase.getLabelsItemsExtendTable());
			builder.where("item_user_id=?", userId);
			builder.where("label_id=?", labelsId);
			builder.where(selection, selectionArgs);
			cursor = builder.query(db, new String[]{"COUNT(*) as _count"
					,"item_year","item_month","item_day"}, "item_year,item_month", null, "item_created DESC", null);
			break;
		default:
			// buildSelection returns null when the user is signed out. The caller's selection is
			// ANDed after the builder's own table and id filters.
			builder = buildSelection(uri, match);
			if (builder == null) {
				return null;
			}
			cursor = builder
					.where(selection, selectionArgs)
					.query(db, projection, sortOrder);
		}
		
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		String id = null;
		long rowId=-1;
		switch (match) {
		// With CONFLICT_REPLACE, a row that clashes on a unique constraint is deleted and the new
		// one inserted, so the returned URI carries the new row id.
		case ITEMS:
			rowId=db.insertWithOnConflict(
					"items",
					"_id", values,
					SQLiteDatabase.CONFLICT_REPLACE);
			return BriveLinContract.Items.buildItemUri(String.valueOf(rowId));
		case LABELS:
			// CONFLICT_IGNORE keeps the existing label, and the row id comes back as -1, which the
			// branch below tests.
			rowId = db.insertWithOnConflict(
					"labels",
					"_id", values,
					SQLiteDatabase.CONFLICT_IGNORE);
			Uri labelUri = BriveLinContract.Labels.buildLabelUri(String.valueOf(rowId));
			if(rowId==-1){ //The label could not be inserted because it exists. So we need to update the label
				id = String.valueOf(values.getAsLong("label_id"));
				Label.insertToUpdate(values);
				labelUri = BriveLinContract.Labels.buildLabelUri(id);
				// The update runs through this provider's update, so it is scoped to the current
				// user's label_user_id and needs a token.
				update(labelUri, values, null, null);
				Log.v(TAG, "Turned the insert of the label " +rowId +" into an update");
				
			}
			return labelUri;
		case SOURCES:
			rowId =db.insertWithOnConflict(
					"sources",
					"_id", values,
					SQLiteDatabase.CONFLICT_REPLACE);
			return BriveLinContract.Sources.buildSourceUri(String.valueOf(rowId));
		case SOURCES_ITEMS:
			 rowId = db.insertWithOnConflict(
					"sources_items",
					"_id", values,
					SQLiteDatabase.CONFLICT_REPLACE);
			// The returned URI is built from the "_id" supplied in values, not from the row id
			// SQLite assigned.
			return BriveLinContract.SourceItems.buildSourceUri(values.getAsString("_id"));
		case LABELS_ITEMS:
			rowId =db.insertWithOnConflict(
					"labels_items",
					"_id", values,
					SQLiteDatabase.CONFLICT_REPLACE);
			return BriveLinContract.LabelItems.buildLabelUri(values.getAsString("_id"));
		case STATISTICS:
			// An existing statistics row is kept unchanged and the returned URI then ends in -1.
			rowId =db.insertWithOnConflict("statistics", "_id", values
					,SQLiteDatabase.CONFLICT_IGNORE);
			return BriveLinContract.Statistics.buildRowUri(String.valueOf(rowId));
		}

		// Reached for every code without a case above, including UriMatcher.NO_MATCH.
		throw new UnsupportedOperationException("Unknown uri: " + uri);

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int retVal=0;
		if (BriveLinCentral.isEmptyToken()) {
			return 0;
		}
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// The update and its possible fallback insert run inside one transaction, so they are
		// committed or rolled back together.
		db.beginTransaction();
		try{
			SelectionBuilder builder = buildSelection(uri);
			if (builder != null) {
				retVal = builder.where(selection, selectionArgs).update(db, values);
				// This acts as an upsert only for the plain items URI and only when values carry
				// item_local_fingerprint. For example, updating a fingerprint that matches no row
				// inserts it instead. retVal stays 0 in that case.
				if(retVal==0 && values.containsKey("item_local_fingerprint")
						&& sUriMatcher.match(uri)==ITEMS){
					Log.d(TAG, "No records were updated for the update query " + builder 
							+". Will try an INSERT");
					insert(uri, values);
				}
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		return retVal;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int deletedRows = 0;

		// The base URI wipes the whole database whether or not a token exists, and it reports 1 as
		// the deleted count.
		if (BriveLinContract.BASE_CONTENT_URI.equals(uri)) {
			deleteDatabase();
			getContext().getContentResolver().notifyChange(uri, null, false);
			deletedRows = 1;
		} else if (BriveLinCentral.isEmptyToken()) {
			return 0;
		} else {
			final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			final SelectionBuilder builder = buildSelection(uri);

			if (builder != null) {
				deletedRows = builder.where(selection, selectionArgs).delete(db);
				// Observers are told of the change only when a builder existed, so a signed-out
				// delete notifies nobody.
				getContext().getContentResolver().notifyChange(uri, null, false);
			}
		}
		return deletedRows;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// All operations share one transaction. Each apply calls back into this provider's insert,
		// update or delete and can read earlier results for back-references. If any operation
		// throws, the success flag is never set and endTransaction rolls back every change. In
		// Android, update's own nested transaction joins this outer one.
		db.beginTransaction();
		try{
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		}finally{
			db.endTransaction();
		}
	}

	private SelectionBuilder buildSelection(Uri uri)throws UnsupportedOperationException {
		final int match = sUriMatcher.match(uri);
		return buildSelection(uri, match);
	}

	/**
	 * Handles only the tables that hold a per-user column. It returns null for any other code so
	 * buildSelection can try its second switch, and it throws when the user is signed out.
	 */
	private SelectionBuilder getBuilderIfUserIdRequired(Uri uri, int match)
			throws IllegalArgumentException {
		SelectionBuilder builder = new SelectionBuilder();

		// Item tables and the joined item views filter on item_user_id; labels, sources and
		// statistics switch to their own user column below.
		final String userWhere = "item_user_id";
		String requiredUserWhere = userWhere;
		String id;

		switch (match) {
		case ITEMS:
			builder.table("items");
			break;

		case ITEMS_ID:
			id = BriveLinContract.Items.getId(uri);
			builder.table("items")
			.where("_id=?", id);
			break;

		case ITEMS_ID_LABELS:
			id = BriveLinContract.Items.getId(uri);
			builder.table(BriveLinDatabase.getLabelsItemsExtendTable())
			.where("item_id=?", id);
			break;

		case ITEMS_ID_SOURCES:
			id = BriveLinContract.Items.getId(uri);
			builder.table(BriveLinDatabase.getSourceItemsExtendTable())
			.where("item_id=?", id);
			break;

		case ITEMS_ITEM_ID:
			id = BriveLinContract.Items.getId(uri);
			builder.table("items")
			.where("item_id=?", id);
			break;

		case LABELS:
			builder.table("labels");
			requiredUserWhere = "label_user_id";
			break;

		case LABELS_ID:
			id = BriveLinContract.Labels.getId(uri);
			requiredUserWhere = "label_user_id";
			builder.table("labels")
			.where("label_id=?", id);
			break;
		case SOURCES:
			builder.table("sources");
			requiredUserWhere = "source_user_id";
			break;
		case STATISTICS:
			requiredUserWhere = "user_id";
			builder.table("statistics");
			break;
		default:
			return null;
		}
		/* A userId is required for these tables */
		if (BriveLinCentral.isEmptyToken()) {
			throw new IllegalArgumentException(
					"User is signed out but a userId is required");
		}
		Skeleton data = BriveLinCentral.getData();
		final String userId = String.valueOf(data==null?-1L:data.user.userId);
		builder.where(requiredUserWhere + "=?", userId);
		return builder;
	}

	/**
	 * Get the appropriate query builder for this URI.
	 */
	private SelectionBuilder buildSelection(Uri uri, int match) {
		/*
		 * Get the selection builder with the userId where (if required). Null
		 * if a userId where is not necessary.
		 */
		SelectionBuilder builder;
		try{
			// The catch turns a missing user into a null builder. query then returns null, and
			// update and delete return 0.
			builder = getBuilderIfUserIdRequired(uri, match);
			if (builder != null) {
				return builder;
			}
		}catch(IllegalArgumentException iae){
			Log.w(TAG, "No userId. Seems like a DB operation after logout",iae);
			return null;
		}
	
		String id;
		builder = new SelectionBuilder();
		// These tables are not filtered by user id. For example, labels_items/7 selects rows with
		// label_id=7 from the joined label view.
		switch (match) {
		case ITEMS_SOURCES_EXTEND:
			builder.table(BriveLinDatabase.getSourceItemsExtendTable());
			break;
		case LABELS_ITEMS:
			builder.table("labels_items");
			break;
		case SOURCES_ITEMS:
			builder.table("sources_items");
			break;	
			
		case LABELS_ITEMS_ITEMS:
			id = BriveLinContract.LabelItems.getLabelId(uri);
			builder.table(BriveLinDatabase.getLabelsItemsExtendTable())
			.where("label_id=?", id);
			break;	
		case SOURCES_ITEMS_ITEMS:
			id = BriveLinContract.SourceItems.getSourceId(uri);
			builder.table(BriveLinDatabase.getSourceItemsExtendTable())
			.where("source_id=?", id);
			break;	
		case LABELS_ID:
			builder.table("labels");
			break;
		default:
			// Unknown codes throw, and update and delete pass this exception on to their caller.
			throw new UnsupportedOperationException("Unknown uri: " + uri + "(" + match + ")");
		}
		return builder;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		// The match result is discarded, and every URI ends in the exception below.
		sUriMatcher.match(uri);

		throw new UnsupportedOperationException("Unknown uri: " + uri);
	}
}
