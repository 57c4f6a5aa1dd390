/*
 * Models one dated board section, made of a year, a month and a day plus a photo count, that can
 * be sorted, cloned and shown as a fast-scrolling label. Constructors normalize the date through
 * prepareDate, which also reads the localized month names and builds the description text once.
 * setTotalPhotos rebuilds that text, and setModel copies every field including it. getDateEncoded
 * packs the date into one int that also serves as the fast-scrolling identifier. Application
 * resources must be available before any section is built.
 */
package com.brivelin.model;

import android.content.res.Resources;
import android.database.Cursor;

import com.brivelin.base.BriveLinApplication;
import com.brivelin.lib.R;
import com.brivelin.ui.FastScrollingSectionSource;

import java.util.Calendar;

public class BoardSection implements FastScrollingSectionSource, Cloneable, Comparable<BoardSection> {
	
	/**
	 * Computed once when the class loads, so later fallbacks keep using that year and day even if
	 * the date changes while the app runs.
	 */
	private static final int CURRENT_YEAR =  Calendar.getInstance().get(Calendar.YEAR);
	private static final int CURRENT_DAY =  Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	
	/**
	 * Upper bound for getActualPhotoCounter. It defaults to 0, so sections built through the
	 * four-argument or cursor constructors report 0 actual photos until it is set, assuming a
	 * non-negative total.
	 */
	private int maxItemsCount = 0;
	
	/**
	 * Example: maxItemsCount 20 with totalPhotos 35 gives 20, and maxItemsCount 50 with 35 photos
	 * gives 35.
	 */
	public int getActualPhotoCounter() {
		return Math.min(maxItemsCount, totalPhotos);
	}
	
	public int getMaxItemsCount() {
		return maxItemsCount;
	}
	
	public void setMaxItemsCount(int maxItemsCount) {
		this.maxItemsCount = maxItemsCount;
	}
	
	private int year;
	private int monthIndex;
	private String monthName;
	private String monthFullName;
	private int day;
	private int totalPhotos;
	private String cachedDescription;
	
	protected BoardSection() {}
	
	public String getMonthName() {
		return monthName;
	}
	
	public String getMonthFullName() {
		return monthFullName;
	}
	
	public int getYear() {
		return year;
	}
	
	/**
	 * Computes year*10000 + monthIndex*100 + day. Example: year 1234, monthIndex 5, day 7 give
	 * 12340507. Since day stays below 100, the encoded values sort in the same order as compareTo
	 * when monthIndex is also below 100.
	 */
	public int getDateEncoded() {
		return year * 10000 + monthIndex * 100 + day;
	}
	
	public int getDay() {
		return day;
	}
	
	@Override
	public int getTotalPhotos() {
		return totalPhotos;
	}
	
	/**
	 * Rebuilds the cached description at once so getUserMessage reflects the new count; this needs
	 * application resources.
	 */
	public void setTotalPhotos(int photoCounter) {
		this.totalPhotos = photoCounter;
		cacheDescription();
	}
	
	/**
	 * Delegates to getDateEncoded, so a subclass override, such as CacheBoardItem's year-and-month
	 * form, changes the identifier too.
	 */
	@Override
	public int getIdentifier() {
		return getDateEncoded();
	}
	
	public int getMonthIndex() {
		return monthIndex;
	}
	
	/**
	 * Reads the four ints from the cursor's current row, so the cursor must already be positioned
	 * on a row; maxItemsCount is left at 0.
	 */
	public BoardSection(Cursor dataSourceCursor, int yearColumnIndex, int monthColumnIndex, int dayColumnIndex, int totalPhotosColumnIndex) {
		this(dataSourceCursor.getInt(yearColumnIndex), dataSourceCursor.getInt(monthColumnIndex), dataSourceCursor.getInt(dayColumnIndex),
				dataSourceCursor.getInt(totalPhotosColumnIndex), 0);
	}
	
	public BoardSection(int year, int month, int day, int totalPhotos) {
		this(year, month, day, totalPhotos, 0);
	}
	
	/**
	 * Every public constructor ends here. Counters are set before prepareDate because it builds
	 * the description, which reads totalPhotos.
	 */
	public BoardSection(int year, int month, int day, int totalPhotos, int maxItemsCount) {
		this();
		this.maxItemsCount = maxItemsCount;
		this.totalPhotos = totalPhotos;
		prepareDate(year, month, day);
	}
	
	/**
	 * Makes a shallow copy through Object.clone, then setModel copies each state field from this
	 * instance. It returns null if cloning throws, and the subclasses check for that.
	 */
	@Override
	public Object clone() {
		BoardSection section = null;
		try {
			section = (BoardSection) super.clone();
			section.setModel(this);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return section;
	}
	
	/**
	 * The short and full month names come from two resource arrays indexed by the same month
	 * value.
	 */
	private void prepareDate(int year, int month, int day) {
		Resources resources = BriveLinApplication.getInstance().getResources();
		
		String[] shortnames = resources.getStringArray(R.array.month_shortnames);
		String[] names = resources.getStringArray(R.array.month_names);
		
		// Out-of-range input falls back to the date captured at class load. Example: year 0
		// becomes the current year, and day 0 or 40 becomes the current day.
		this.year = (year <= 0) ? CURRENT_YEAR : year;
		this.day = (day <= 0 || day >= 32) ? CURRENT_DAY : day;
		// An invalid month, such as -1 or the array length, gives index 0 with empty names instead
		// of failing. A valid month keeps its value as the index, so month 0 is the first entry in
		// each array.
		if (month < 0 || month >= shortnames.length) {
			this.monthIndex = 0;
			this.monthName = "";
			this.monthFullName = "";
		} else {
			this.monthIndex = month;
			this.monthName = shortnames[month].toString();
			this.monthFullName = names[month].toString();
		}
		cacheDescription(resources);
	}
	
	protected final void cacheDescription() {
		Resources resources = BriveLinApplication.getInstance().getResources();
		cacheDescription(resources);
	}
	
	/**
	 * Uses the plural string only when totalPhotos is above 1, so 0 and 1 both get the singular
	 * resource. The result is then formatted into the thumb text together with monthName and year.
	 */
	protected void cacheDescription(Resources resources) {
		String photosStr = resources.getString(
				(totalPhotos > 1) ? R.string.board_photos : R.string.board_photo,
				totalPhotos);
		cachedDescription = resources.getString(R.string.fastscrolling_thumb, monthName, year, photosStr);
	}
	
	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(this.monthName)).append(" ")
				.append(day)
				.append(" ")
				.append(year)
				.append(" with ")
				.append(totalPhotos)
				.append(" photos")
				.toString();
	}
	
	/**
	 * Returns the stored text without recomputing it, so it is current only as of the last
	 * constructor, setTotalPhotos or setModel call.
	 */
	@Override
	public String getUserMessage() {
		return cachedDescription;
	}
	
	/**
	 * Copies every state field, including the cached description, without touching resources; the
	 * create factories and clone build sections this way without running prepareDate.
	 */
	public void setModel(BoardSection section){
		this.monthName = section.monthName;
		this.monthFullName = section.monthFullName;
		this.year = section.year;
		this.monthIndex = section.monthIndex;
		this.day = section.day;
		this.totalPhotos = section.totalPhotos;
		this.maxItemsCount = section.maxItemsCount;
		this.cachedDescription = section.cachedDescription;
	}
	
	/**
	 * Equality compares the date, totalPhotos and maxItemsCount but not the month names, and any
	 * other type compares unequal. Two sections with the same date but different counts are
	 * unequal here, while compareTo returns 0 for them.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof BoardSection) {
			BoardSection boardSection = (BoardSection) o;
			result = (this.year == boardSection.year)
					&& (this.monthIndex == boardSection.monthIndex)
					&& (this.day == boardSection.day)
					&& (this.totalPhotos == boardSection.totalPhotos)
					&& (this.maxItemsCount == boardSection.maxItemsCount);
		} else {
			result = super.equals(o);
		}
		
		return result;
	}
	
	/**
	 * Orders by year, then monthIndex, then day, and returns only -1, 0 or 1; photo counts are
	 * ignored. Example: year Y, month 3, day 9 against Y, 3, 12 gives -1.
	 */
	@Override
	public int compareTo(BoardSection rhs) {
		int result = 0;
		if (this.year > rhs.year) {
			result = 1;
		} else if (this.year == rhs.year) {
			if (this.monthIndex > rhs.monthIndex) {
				result = 1;
			} else if (this.monthIndex == rhs.monthIndex) {
				if (this.day > rhs.day) {
					result = 1;
				} else if (this.day == rhs.day) {
					result = 0;
				} else {
					result = -1;
				}
			} else {
				result = -1;
			}
		} else {
			result = -1;
		}
		return result;
	}
}
