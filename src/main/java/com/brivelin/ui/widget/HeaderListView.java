package com.brivelin.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView with a pinned section header. The header view lives outside the list's children: the
 * list measures, lays out and draws it itself, in the place the HeaderAdapter asks for.
 */
public class HeaderListView extends ListView {

	private static final int MAX_ALPHA = 255;

	/** the pinned header, or null */
	private View mHeaderView;
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;

	private HeaderAdapter mAdapter;

	public HeaderListView(Context context) {
		super(context);
	}

	public HeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the view drawn pinned at the top of the list.
	 */
	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		// No fading edge under a pinned header
		if (mHeaderView != null) {
			setFadingEdgeLength(0);
		} else {
			mHeaderViewVisible = false;
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		mAdapter = adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter : null;
	}

	/**
	 * @return the HeaderAdapter given to setAdapter, never a wrapper of it
	 */
	@Override
	public HeaderAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Places the pinned header for the given first visible position: hidden, at the top, or
	 * pushed up by the bottom of the first row.
	 */
	public void configureHeaderView(int firstVisibleItem) {
		if (mHeaderView == null || mAdapter == null) {
			return;
		}

		switch (mAdapter.getPinnedHeaderState(firstVisibleItem)) {
			case HeaderAdapter.PINNED_HEADER_GONE:
				mHeaderViewVisible = false;
				break;

			case HeaderAdapter.PINNED_HEADER_VISIBLE:
				mAdapter.configurePinnedHeader(mHeaderView, firstVisibleItem, MAX_ALPHA);
				if (mHeaderView.getTop() != 0) {
					mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
				}
				mHeaderViewVisible = true;
				break;

			case HeaderAdapter.PINNED_HEADER_PUSHED_UP:
				View firstView = getChildAt(0);
				if (firstView == null) {
					mHeaderViewVisible = false;
					break;
				}
				int bottom = firstView.getBottom();
				int headerHeight = mHeaderView.getHeight();
				int y;
				int alpha;
				if (bottom < headerHeight) {
					y = bottom - headerHeight;
					alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
				} else {
					y = 0;
					alpha = MAX_ALPHA;
				}
				mAdapter.configurePinnedHeader(mHeaderView, firstVisibleItem, alpha);
				if (mHeaderView.getTop() != y) {
					mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
				}
				mHeaderViewVisible = true;
				break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
