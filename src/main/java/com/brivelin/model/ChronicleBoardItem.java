/*
 * A board section that groups sub-sections in a TreeSet ordered by BoardSection.compareTo and
 * keeps its own totalPhotos as a running sum. addSection and addSections add each passed section's
 * photo count and rebuild the description. setSections and create replace the set without changing
 * the total.
 */
package com.brivelin.model;

import android.database.Cursor;

import java.util.Collection;
import java.util.TreeSet;

public class ChronicleBoardItem extends BoardSection {
	
	/**
	 * Sorted by date only, so a section with the same year, month and day as one already present
	 * is not added, and the existing element stays.
	 */
	private TreeSet<BoardSection> sections;
	
	protected ChronicleBoardItem() {}
	
	public ChronicleBoardItem(Cursor dataSourceCursor, int yearColumnIndex, int monthColumnIndex, int dayColumnIndex,
			int totalPhotosColumnIndex) {
		super(dataSourceCursor, yearColumnIndex, monthColumnIndex, dayColumnIndex, totalPhotosColumnIndex);
	}
	
	public ChronicleBoardItem(int year, int month, int day) {
		this(year, month, day, 0);
	}
	
	private ChronicleBoardItem(int year, int month, int day, int totalPhotos) {
		this(year, month, day, totalPhotos, 0);
	}
	
	private ChronicleBoardItem(int year, int month, int day, int totalPhotos, int maxItemsCount) {
		super(year, month, day, totalPhotos, maxItemsCount);
	}
	
	public TreeSet<BoardSection> getSections() {
		return sections;
	}
	
	public BoardSection getLastSection() {
		// Returns the latest section by date, or null when the set is missing or empty.
		BoardSection section = (sections != null && !sections.isEmpty()) ? sections.last() : null;
		return section;
	}
	
	public void setSections(TreeSet<BoardSection> sections) {
		this.sections = sections;
	}
	
	/**
	 * Sums photos over the passed items, not over what the set accepted, so a date already present
	 * still adds to the total. Example: a total of 10 plus items with 3 and 4 photos gives 17.
	 */
	public void addSections(Collection<BoardSection> items) {
		if (this.sections == null) {
			this.sections = new TreeSet<>(items);
		} else {
			this.sections.addAll(items);
		}
		
		int photosCount = 0;
		for (BoardSection subsection : items) {
			photosCount += subsection.getTotalPhotos();
		}
		setTotalPhotos(getTotalPhotos() + photosCount);
	}
	
	/**
	 * The total grows by this section's count even when the set already holds a section with the
	 * same date.
	 */
	public void addSection(BoardSection item) {
		if (this.sections == null) {
			this.sections = new TreeSet<>();
		}
		
		this.sections.add(item);
		setTotalPhotos(getTotalPhotos() + item.getTotalPhotos());
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(this.sections.size())
								.append(" sections for the host section \"")
								.append(super.toString())
								.append("\"")
								.toString();
	}
	
	/**
	 * The set is copied so that the clone can add or remove sections on its own, while the
	 * sections themselves are shared; a null set stays null.
	 */
	@Override
	public Object clone() {
		ChronicleBoardItem section = (ChronicleBoardItem) super.clone();
		
		if (section != null && this.sections != null) {
			section.sections = new TreeSet<>(this.sections);
		}
		
		return section;
	}
	
	/**
	 * totalPhotos comes from model through setModel, not from the sections passed in.
	 */
	public final static ChronicleBoardItem create(BoardSection model, TreeSet<BoardSection> sections) {
		ChronicleBoardItem cacheBoardItem = new ChronicleBoardItem();
		cacheBoardItem.setModel(model);
		cacheBoardItem.setSections(sections);
		return cacheBoardItem;
	}
	
}
