/*
 * Collects a table and AND-joined selection clauses with their positional arguments, then runs
 * query, update or delete on an SQLiteDatabase with them. Calls chain, and the state only grows:
 * each where adds to what came before and nothing clears it, so one builder serves one statement.
 * Every run first checks that a table was given.
 */
package com.brivelin.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the selection of an SQL statement piece by piece: every "where" is put in parentheses and
 * joined to the others with AND, and its arguments are appended in call order.
 */
public class SelectionBuilder {

	private String mTable = null;
	private final StringBuilder mSelection = new StringBuilder();
	private final List<String> mSelectionArgs = new ArrayList<String>();

	/**
	 * The table (or JOIN expression) the statement runs on.
	 */
	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	/**
	 * Adds a selection clause. An empty selection is ignored.
	 */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		// An empty clause is dropped together with its arguments, so placeholders and arguments
		// stay aligned.
		if (TextUtils.isEmpty(selection)) {
			return this;
		}
		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		// Parentheses keep an OR inside one clause from binding across the AND. Example: where("a
		// = ? OR b = ?", "1", "2").where("c = ?", "3") gives "(a = ? OR b = ?) AND (c = ?)" with
		// arguments [1, 2, 3].
		mSelection.append('(').append(selection).append(')');
		if (selectionArgs != null) {
			mSelectionArgs.addAll(Arrays.asList(selectionArgs));
		}
		return this;
	}

	private String getSelection() {
		return mSelection.toString();
	}

	private String[] getSelectionArgs() {
		// Arguments come in call order, matching the ? placeholders from left to right.
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	private void assertTable() {
		// Every run checks this, so a missing table() call fails before the database is touched.
		if (mTable == null) {
			throw new IllegalStateException("Table not specified");
		}
	}

	/**
	 * Runs a query. The sort order may end with a LIMIT clause.
	 */
	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		// Passes no grouping, no having and no limit.
		return query(db, columns, null, null, orderBy, null);
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having, String orderBy,
			String limit) {
		assertTable();
		return db.query(mTable, columns, getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		assertTable();
		return db.update(mTable, values, getSelection(), getSelectionArgs());
	}

	public int delete(SQLiteDatabase db) {
		assertTable();
		return db.delete(mTable, getSelection(), getSelectionArgs());
	}

	@Override
	public String toString() {
		return "SelectionBuilder[table=" + mTable + ", selection=" + getSelection() + ", selectionArgs="
				+ mSelectionArgs + "]";
	}
}
