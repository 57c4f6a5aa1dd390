package com.brivelin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.brivelin.lib.R;
import com.brivelin.model.Item;

/**
 * A grid of photos inside a list row: it never scrolls itself and is laid out at the full height
 * of its rows. A photo cell is as high as the photo at the column width, and at least the
 * minimum item height.
 */
public class PFGridView extends GridView {

	/** columns of the board grids, the same for every board (see calculateGridHeight) */
	private static int sNumColumns = 3;
	/** vertical spacing of the board grids */
	private static int sVerticalSpacing = 0;

	private int mNumColumns;
	private int mMinItemHeight;

	public PFGridView(Context context) {
		super(context);
		init(context, null);
	}

	public PFGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PFGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * A grid whose layout names no android:numColumns is a board grid: its columns come from
	 * board_grid_num_columns and its metrics are the ones calculateGridHeight uses.
	 */
	private void init(Context context, AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.numColumns });
		mNumColumns = a.getInt(0, 0);
		a.recycle();
		if (mNumColumns <= 0) {
			mNumColumns = context.getResources().getInteger(R.integer.board_grid_num_columns);
			sNumColumns = mNumColumns;
			sVerticalSpacing = getVerticalSpacing();
		}
		mMinItemHeight = context.getResources().getDimensionPixelSize(R.dimen.board_grid_min_item_height);
		setNumColumns(mNumColumns);
		setVerticalScrollBarEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// As high as all its rows: the list row around it does the scrolling
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	/**
	 * @return the width of one column in a grid of the given width
	 */
	public int getColumnWidth(int parentWidth) {
		int width = parentWidth - getPaddingLeft() - getPaddingRight() - getHorizontalSpacing() * (mNumColumns - 1);
		return Math.max(0, width / mNumColumns);
	}

	/**
	 * @return the height of the grid as last measured
	 */
	public int getGridTotalHeight() {
		return getMeasuredHeight();
	}

	public int getMinItemHeight() {
		return mMinItemHeight;
	}

	/**
	 * Lays the grid out again when some of its cells are not on screen yet.
	 */
	public void request() {
		ListAdapter adapter = getAdapter();
		if (adapter != null && getChildCount() < adapter.getCount()) {
			requestLayout();
		}
	}

	/**
	 * Height a board grid takes for the adapter's photos: rows of the grid's columns, each as high
	 * as its highest photo at the column width (at least minItemHeight), plus spacing and padding.
	 */
	public static int calculateGridHeight(ListAdapter adapter, Rect padding, int columnWidth, int minItemHeight) {
		int height = 0;
		if (padding != null) {
			height += padding.top + padding.bottom;
		}
		if (adapter == null) {
			return height;
		}
		int count = adapter.getCount();
		int rows = 0;
		for (int row = 0; row * sNumColumns < count; row++) {
			int rowHeight = minItemHeight;
			for (int i = row * sNumColumns; i < count && i < (row + 1) * sNumColumns; i++) {
				Object item = adapter.getItem(i);
				if (item instanceof Item && ((Item) item).width > 0) {
					rowHeight = Math.max(rowHeight, columnWidth * ((Item) item).height / ((Item) item).width);
				}
			}
			height += rowHeight;
			rows++;
		}
		if (rows > 1) {
			height += sVerticalSpacing * (rows - 1);
		}
		return height;
	}
}
