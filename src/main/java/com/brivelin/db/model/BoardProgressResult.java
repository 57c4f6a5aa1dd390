/*
 * Wraps a cached board section and its loaded items as a DBResult, and records whether those items
 * cover only part of the section. Every constructor other than the private flag constructor sets
 * the flag to false, so create is the only path that can yield a partial result.
 */
package com.brivelin.db.model;

import android.database.Cursor;

import com.brivelin.model.BoardSection;
import com.brivelin.model.CacheBoardItem;
import com.brivelin.model.Item;

import java.util.ArrayList;

public class BoardProgressResult extends CacheBoardItem implements DBResult {
	
	/**
	 * Fixed at construction; each instance keeps the value it was built with.
	 */
	private final boolean isPartialUpdate;
	
	public boolean isPartialUpdate() {
		return isPartialUpdate;
	}
	
	protected BoardProgressResult() {
		this(false);
	}
	
	private BoardProgressResult(boolean isPartialUpdate) {
		super();
		this.isPartialUpdate = isPartialUpdate;
	}

	public BoardProgressResult(Cursor dataSourceCursor, int yearColumnIndex, int monthColumnIndex, int dayColumnIndex,
			int totalPhotosColumnIndex) {
		super(dataSourceCursor, yearColumnIndex, monthColumnIndex, dayColumnIndex, totalPhotosColumnIndex);
		//if dataSourceCursor is not null this ->isPartialUpdate == false
		this.isPartialUpdate = false;
	}
	
	public BoardProgressResult(int year, int month, int day, int totalPhotos) {
		this(year, month, day, totalPhotos, 0);
	}

	private BoardProgressResult(int year, int month, int day, int totalPhotos, int maxItemsCount) {
		super(year, month, day, totalPhotos, maxItemsCount);
		this.isPartialUpdate = false;
	}
	
	/**
	 * Builds the instance without date parsing, then setModel copies the date fields, counters and
	 * cached description from model, and items is attached by reference rather than copied.
	 */
	public final static BoardProgressResult create(BoardSection model, ArrayList<Item> items, boolean isPartialUpdate) {
		BoardProgressResult progressResult = new BoardProgressResult(isPartialUpdate);
		progressResult.setModel(model);
		progressResult.setItems(items);
		return progressResult;
	}
}
