/*
 * A HeaderListView that owns a TimelineScroller and routes its drawing, touches and size changes
 * into it. Every constructor runs init, which rejects always-visible fast scrolling and builds the
 * scroller with a helper that reaches back into this view to invalidate, scroll and read the
 * adapter. Drawing and touch handling reach the scroller only while fast scrolling is enabled.
 */
package com.brivelin.ui.board.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import com.brivelin.ui.boards.widget.TimelineScroller;
import com.brivelin.ui.widget.HeaderAdapter;
import com.brivelin.ui.widget.HeaderListView;

import java.lang.ref.SoftReference;

/**
 * HeaderListView with a timeline fast scroller.
 */
public class TimelineListView extends HeaderListView implements FastScrollableListView {

	private static final String TAG = TimelineListView.class.getSimpleName();

	/** gesture detector for working with fast scroller */
	private GestureDetector mGestureDetectorDown;
	/** is fast scroll enable*/
	private boolean mIsFastScrollEnabled;

    /** scroller */
	private TimelineScroller mScroller;

	@Override
	public TimelineScroller getScroller() {
		return mScroller;
	}


	/**
	 * ITimeLine listView Ctor
	 * 
	 * @param context context
	 */
	public TimelineListView(Context context) {
		super(context);
		init(null, context);
	}

	/**
	 * Index 0 of the TypedArray is fastScrollAlwaysVisible, the only entry in attrsArray.
	 */
	private void init(AttributeSet attrs, Context context) {
        final int[] attrsArray = new int[] {
				android.R.attr.fastScrollAlwaysVisible
		};
		TypedArray ta = getContext().obtainStyledAttributes(attrs, attrsArray);
		if (ta.getBoolean(0, false)) {
			throw new IllegalStateException(TAG + " fast scrolling should not be always visible.");
		}
		ta.recycle();

		// The helper gives the scroller its way back to this view for invalidation, scrolling and
		// adapter access.
		mScroller = new TimelineScroller(getContext(), new TimelineScrollerHelper(this), true);
		mScroller.resetScrolling();
		mScroller.invalidate();
	}

    /**
     * ITimeLine listView Ctor
     *
     * @param context   context
     * @param attrs     attrs
     */
    public TimelineListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, context);
    }

	/**
	 * ITimeLine listView Ctor
	 *
	 * @param context   context
	 * @param attrs     attrs
	 */
	public TimelineListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, context);
	}

    /**
     * Sets the enable fast scroll.
     *
     * @param enabled   enabled
     */
    @Override
    @SuppressWarnings("all")
    public void setFastScrollEnabled(boolean enabled) {
		// Only a change of value is handled; disabling also hides the scroller, while enabling
		// leaves it to appear on a later touch inside the bar.
		if (enabled != mIsFastScrollEnabled) {
			mIsFastScrollEnabled = enabled;
			if (!mIsFastScrollEnabled) {
				mScroller.hide();
			}
		}
	}

    /**
     * Returns the state of fast scroll.
     *
     * @return  boolean
     */
	@Override
	public boolean isFastScrollEnabled() {
		return mIsFastScrollEnabled;
	}

	/**
     * @param alwaysShow    alwaysShow
     */
	@Override
	@SuppressWarnings("all")
	public void setFastScrollAlwaysVisible(boolean alwaysShow) {
		// Rejects always-visible mode as init rejects the XML attribute; false is accepted and
		// does nothing.
		if (alwaysShow) {
			throw new IllegalStateException(TAG + " fast scrolling should not be always visible.");
		}
	}

	@Override
	@SuppressWarnings("all")
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Only adapters that implement FastScrollableAdapter are given the scroller.
		if (adapter instanceof FastScrollableAdapter) {
			((FastScrollableAdapter) adapter).setScroller(mScroller);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the scroller sits on top of the rows.
		super.dispatchDraw(canvas);
		if (isFastScrollEnabled()) {
			mScroller.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// If the parent does not intercept, a lazily built detector decides: its onDown returns
		// true for a down inside the bar while enabled, so this view intercepts and later events
		// reach onTouchEvent.
		if (!super.onInterceptTouchEvent(ev)) {
			if (mGestureDetectorDown == null) {
				mGestureDetectorDown = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
							@Override
							public boolean onDown(MotionEvent e) {
								if (isFastScrollEnabled() && mScroller.contains(e.getX(), e.getY())) {
									mScroller.show();
									return true;
								}
								return super.onDown(e);
							}
						});
			}
			return mGestureDetectorDown.onTouchEvent(ev);
		}

		return true;
	}

	@Override
	@SuppressWarnings("all")
	public boolean onTouchEvent(MotionEvent ev) {
		// The scroller sees every event first while enabled; whatever it does not claim falls
		// through to normal list handling.
		if (isFastScrollEnabled() && mScroller.onTouchEvent(ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The scroller gets the width minus horizontal padding but the full height, with true
		// passed as the force-recalculate flag.
		mScroller.updateListDimention(w - getPaddingRight() - getPaddingLeft(), h, true);
	}

	/**
	 * Holds the view through a SoftReference; each callback does nothing or returns null once that
	 * view is gone.
	 */
	class TimelineScrollerHelper implements FastScroller.PFFastScrollerHelper {

		private SoftReference<TimelineListView> listView;

		public TimelineScrollerHelper(TimelineListView listView) {
			this.listView = new SoftReference<>(listView);
		}

		@Override
		public void invalidateList() {
			final TimelineListView view = listView.get();
			if (view != null) {
				view.invalidate();
			}
		}

		@Override
		public void scroll(int sectionIndex, int sectionViewOffset) {
			final TimelineListView view = listView.get();
			if (view != null) {
				// This is the enclosing list's getAdapter, since the inner class is not static.
				HeaderAdapter adapter = getAdapter();
				if (adapter != null) {
					int pos = adapter.getPositionForSection(sectionIndex);
					// A section without a position (-1) falls back to the first row; the offset is
					// measured from the list's top edge.
					if (-1 == pos) {
						pos = 0;
					}
					view.setSelectionFromTop(pos, sectionViewOffset);
				}
			}
		}

		@Override
		public FastScrollableAdapter getFastScrollerDataSupplier() {
			final TimelineListView view = listView.get();
			if (view != null) {
				HeaderAdapter adapter = view.getAdapter();
				if (adapter instanceof FastScrollableAdapter) {
					return (FastScrollableAdapter) adapter;
				}
			}
			return null;
		}

		@Override
		public SectionIndexer getIndexer() {
			final TimelineListView view = listView.get();
			// The HeaderAdapter itself serves as the SectionIndexer.
			return view != null? view.getAdapter() : null;
		}

	}

}
