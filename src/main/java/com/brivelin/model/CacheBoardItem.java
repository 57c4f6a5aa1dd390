/*
 * Extends a board section with the list of items loaded for it and works at month level.
 * getDateEncoded drops the day, so the identifier becomes year*100+month. The actual photo count
 * is the list size rather than the smaller of maxItemsCount and totalPhotos, and getItem checks
 * positions against that size.
 */
package com.brivelin.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CacheBoardItem extends BoardSection implements Cloneable {
	
	private ArrayList<Item> items;
	
	protected CacheBoardItem() {}
	
	public CacheBoardItem(Cursor dataSourceCursor, int yearColumnIndex, int monthColumnIndex, int dayColumnIndex,
			int totalPhotosColumnIndex) {
		super(dataSourceCursor, yearColumnIndex, monthColumnIndex, dayColumnIndex, totalPhotosColumnIndex);
	}
	
	public CacheBoardItem(int year, int month, int day, int totalPhotos) {
		this(year, month, day, totalPhotos, 0);
	}
	
	public CacheBoardItem(int year, int month, int day, int totalPhotos, int maxItemsCount) {
		super(year, month, day, totalPhotos, maxItemsCount);
	}
	
	@Override
	public int getDateEncoded() {
		// Example: year 1234 with monthIndex 5 gives 123405, so sections that differ only by day
		// share one identifier.
		return getYear() * 100 + getMonthIndex();
	}
	
	public ArrayList<Item> getItems() {
		return items;
	}
	
	public Item getItem(int position) {
		// Positions outside 0 to size-1 return null rather than throwing, and with no list the
		// count is 0, so every position returns null.
		return (position >= 0 && position < getActualPhotoCounter()) ? items.get(position) : null;
	}
	
	public void setItems(ArrayList<Item> items) {
		this.items = items;
	}
	
	/**
	 * Copies the incoming list when none exists yet; otherwise it appends in place, which also
	 * changes a list passed earlier to setItems.
	 */
	public void addItems(List<Item> items) {
		if (this.items == null) {
			this.items = new ArrayList<>(items);
		} else {
			this.items.addAll(items);
		}
	}
	
	@Override
	public int getActualPhotoCounter() {
		return (items != null) ? items.size() : 0;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(this.items.size())
								.append(" items for the section \"")
								.append(super.toString())
								.append("\"")
								.toString();
	}
	
	/**
	 * The list is copied into a new ArrayList so that adding to the clone's items leaves this one
	 * unchanged; the Item objects themselves are shared.
	 */
	@Override
	public Object clone() {
		CacheBoardItem section = (CacheBoardItem) super.clone();
		
		if (section != null) {
			section.items = (this.items != null) ? new ArrayList<>(this.items) : null;
		}
		
		return section;
	}
	
	/**
	 * Skips date parsing: state comes from model through setModel, and items is kept by reference.
	 */
	public final static CacheBoardItem create(BoardSection model, ArrayList<Item> items) {
		CacheBoardItem cacheBoardItem = new CacheBoardItem();
		cacheBoardItem.setModel(model);
		cacheBoardItem.setItems(items);
		return cacheBoardItem;
	}
}
