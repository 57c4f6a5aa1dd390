package com.brivelin.ui.board.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import com.brivelin.lib.R;
import com.brivelin.model.BoardSection;
import com.brivelin.ui.widget.FastScrollingSection;

/**
 * Fast scroller that draws a section index bar over a list and scrolls the list
 * to the touched section.
 */
public class FastScroller {
	public interface PFFastScrollerHelper {
		void invalidateList();
		void scroll(int sectionIndex, int sectionViewOffset);
		FastScrollableAdapter getFastScrollerDataSupplier();
		SectionIndexer getIndexer();
	}

	private static final String TAG = FastScroller.class.getSimpleName();
    /** preview text size : 24 */
    private static final int PREVIEW_TEXT_SIZE = 24;
    /** scroller text size : 8 */
    private static final int SCROLLER_TEXT_SIZE = 8;
	private static final int STATE_HIDDEN = 0;
	private static final int STATE_SHOWING = 1;
	private static final int STATE_SHOWN = 2;
	private static final int STATE_HIDING = 3;
	private static final float MAX_OPACITY = 0.9f;
	private static final int SHOW_DELAY = 0;
	private static final int HIDE_DELAY = 3000;
	private static final int MESSAGE_CODE = 0xFF01;
	private static final int HIDING_TICK = 10;
	private static final int SHOWING_TICK = 10;
    /**
     * IndexScroll rectangle
     * IndexScroll use this rectangle to detect touch or drawing
     */
    private RectF mIndexbarRect;
    /**
     * section area
     */
    private RectF sectionArea;
    private float mAlphaRate = 0.0f;
    private int mState = 0;
    private boolean mIsIndexing = false;
    private PFFastScrollerHelper mHelper;
    private float mDensity;
    private float mScaledDensity;
    private FastScrollingSection[] mSections = null;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler is driven by mState rather than by the message contents. Each tick steps
            // the fade of the current state and re-posts itself until the alpha limit is reached.
            switch (mState) {
                case STATE_HIDDEN:
                    break;
                case STATE_SHOWING:
                    if (increaseAlphaRate()) {
                        setState(STATE_SHOWN);
                    } else {
                        fade(SHOWING_TICK);
                    }
                    getHelper().invalidateList();
                    break;
                case STATE_SHOWN:
                    // Reaching SHOWN from a message means the hide delay has elapsed, so fading
                    // out begins.
                    setState(STATE_HIDING);
                    break;
                case STATE_HIDING:
                    if (reduceAlphaRate()) {
                        setState(STATE_HIDDEN);
                    } else {
                        fade(HIDING_TICK);
                    }
                    getHelper().invalidateList();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * contains sections heights for section drawing.
     */
    private SparseArray<Float> sectionDrawHeights;
    /**
     * view height of scrolling sections(total height without padding).
     */
    private int totalHeight;
    /**
     * view height of scrolling sections(every section heights).
     */
    private float[] sectionHeights;
    private float sectionScaleHeightCoefficient;
    /**
     * paint for preview text
     */
    private final Paint previewTextPaint;
    /**
     * paint for index text
     */
    private final Paint indexTextPaint;
    private final RectF padding;
    private int mListViewWidth;
    private int mListViewHeight;
    private float lastTouchedY;
    private int mCurrentSelectedSection = 0;
    private int mCurrentSection = 0;
    private final float senseAreaW;
    private final float mIndexbarWidth;
    private final float mIndexbarMarginRight;

	public FastScroller(final Context context, PFFastScrollerHelper helper) {
		final Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		mDensity = dm.density;
		mScaledDensity = dm.scaledDensity;
		mHelper = helper;
		sectionArea = new RectF();
		mIndexbarRect = new RectF();
		senseAreaW = res.getDimension(R.dimen.fastscroller_senswidth);
		mIndexbarWidth = res.getDimension(R.dimen.fastscroller_width);
		padding = new RectF(res.getDimension(R.dimen.fastscroller_padding_left),
                res.getDimension(R.dimen.fastscroller_padding_top),
                res.getDimension(R.dimen.fastscroller_padding_right),
                res.getDimension(R.dimen.fastscroller_padding_bottom));
		mIndexbarMarginRight = res.getDimension(R.dimen.fastscroller_margin_right);
		previewTextPaint = new Paint();
		previewTextPaint.setColor(Color.WHITE);
		previewTextPaint.setAntiAlias(true);
		previewTextPaint.setTextSize(PREVIEW_TEXT_SIZE * mScaledDensity);
		previewTextPaint.setTextAlign(Align.RIGHT);
		indexTextPaint = new Paint();
		indexTextPaint.setColor(Color.WHITE);
		indexTextPaint.setAntiAlias(true);
		indexTextPaint.setTextSize(SCROLLER_TEXT_SIZE * mScaledDensity);
		indexTextPaint.setTextAlign(Align.RIGHT);
	}

    /**
     * Gets the section draw heights.
     *
     * @return the section draw heights
     */
    public SparseArray<Float> getSectionDrawHeights() {
		return sectionDrawHeights;
	}

	/**
	 * Checks if is indexing.
	 *
	 * @return true, if is indexing
	 */
	public boolean isIndexing() {
		return mIsIndexing;
	}

	/**
	 * Gets the helper.
	 *
	 * @return the helper
	 */
	public PFFastScrollerHelper getHelper() {
		return mHelper;
	}


	/**
	 * Gets the density.
	 *
	 * @return the density
	 */
	public float getDensity() {
		return mDensity;
	}

	/**
	 * Gets the last touched y.
	 *
	 * @return the last touched y
	 */
	public float getLastTouchedY() {
		return lastTouchedY;
	}

	/**
	 * Gets the sections.
	 *
	 * @return the sections
	 */
	public FastScrollingSection[] getSections() {
		return mSections;
	}

	/**
	 * Gets the current selected section.
	 *
	 * @return the current selected section
	 */
	public int getCurrentSelectedSection() {
		return mCurrentSelectedSection;
	}

	/**
	 * Gets the index bar rectangle.
	 *
	 * @return the index bar rectangle
	 */
	public RectF getIndexbarRect() {
		return mIndexbarRect;
	}

	/**
	 * Reset scrolling.
	 */
	public void resetScrolling() {
        SectionIndexer sectionIndexer = getHelper().getIndexer();
        mCurrentSection = sectionIndexer != null? sectionIndexer.getSectionForPosition(0) : 0;
        mCurrentSelectedSection = mCurrentSection;
        mHelper.scroll(mCurrentSection, 0);
	}


	/**
	 * Gets the vertical scroll position.
	 * @param targetSection targetSection
	 * @return the vertical scroll position
	 */
	public float getVerticalScrollPosition(final int targetSection) {
		return getVerticalScrollPosition(targetSection, 0.f);
	}

	/**
	 * Gets the vertical scroll position.
	 * @param targetSection targetSection
	 * @param addOffset addOffset
	 * @return the vertical scroll position
	 */
	public float getVerticalScrollPosition(final int targetSection, final float addOffset) {
		float sh = 0;
		int size = sectionDrawHeights != null ? sectionDrawHeights.size() : 0;
		if (sectionDrawHeights != null && size > 0) {
			int section = targetSection;
			// An out-of-range index falls back to the last section scrolled to, so callers never
			// index past the cumulative array.
			if (section < 0 || size <= section) {
				section = mCurrentSection;
			}
			if (section > 0) {
				sh = sectionDrawHeights.get(section-1);
			}
		}
		// Converts a section index and an offset in list pixels into a y coordinate on the index
		// bar. Section n starts at the cumulative draw height of section n-1, and the offset is
		// scaled by the same coefficient. Example: with draw heights {100, 250}, section 1 and
		// offset 20 with coefficient 0.5 give top + 100 + 10.
		return sectionArea.top + sh + sectionScaleHeightCoefficient * addOffset;
	}

	public void draw(Canvas canvas) {
		if (STATE_HIDDEN == mState || mSections == null) {
			return;
		}
		final int mSecLength = mSections.length;
		// Draw heights are rebuilt separately from mSections. Drawing is skipped until both agree
		// in length, so the loop below never reads a missing key.
		if (mSecLength <= 0 || sectionDrawHeights.size() != mSecLength) {
			return;
		}
        drawFastScrollerBackground(canvas);
		if (mIsIndexing) {
			drawFastScrollThumb(canvas, 0);
		}
		float sectionTextY = sectionArea.top;
		for (int i = 0; i < mSecLength; ++i) {
			drawFastScrollbarSectionMark(canvas, (mIndexbarRect.right - padding.right), sectionTextY, i);
			// Each label is drawn at the top of its own section band. That top is the previous
			// section's cumulative scaled height, hence the one-step lag.
			sectionTextY = sectionArea.top + sectionDrawHeights.get(i);
		}
	}

    protected void drawFastScrollerBackground(Canvas canvas) {
    }

	protected void drawFastScrollThumb(Canvas canvas, int rightOffset) {
		if (mSections == null || mCurrentSelectedSection < 0 || mCurrentSelectedSection >= mSections.length) {
			return;
		}
		mSections[mCurrentSelectedSection].drawText(canvas, mIndexbarRect.left + rightOffset, lastTouchedY, getPreviewTextPaint());
	}

    protected void drawFastScrollbarSectionMark(Canvas canvas, float centerX, float centerY, int secIdx) {
        if (mSections == null || secIdx < 0 || secIdx >= mSections.length) {
            return;
        }
        mSections[secIdx].drawText(canvas, centerX, centerY, getIndexTextPaint(), getAlphaRate());
    }

    /**
	 * Gets the index text paint.
	 *
	 * @return the index text paint
	 */
	public Paint getIndexTextPaint() {
		return indexTextPaint;
	}

	/**
	 * Gets the preview text paint.
	 *
	 * @return the preview text paint
	 */
	public Paint getPreviewTextPaint() {
		return previewTextPaint;
	}

	/**
	 * Gets the padding.
	 *
	 * @return the padding
	 */
	public RectF getPadding() {
		return padding;
	}

    public boolean onTouchEvent(MotionEvent ev) {
        boolean isHandled = false;
        lastTouchedY = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (contains(ev.getX(), lastTouchedY)) {
                    isHandled = true;
                    mIsIndexing = true;
                    updateScroll(lastTouchedY);
                    // A touch inside the bar always starts indexing and scrolls at once. The
                    // fade-in starts only when the bar is not already visible or appearing, so an
                    // ongoing fade is not restarted.
                    if (mState != STATE_SHOWN && mState != STATE_SHOWING) {
                        setState(STATE_SHOWING);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsIndexing) {
                    mIsIndexing = false;
                }
                // Releasing starts the delayed hide only from SHOWN. A bar still fading in reaches
                // SHOWN and waits for the next release or hide() call.
                if (mState == STATE_SHOWN) {
                    setState(STATE_HIDING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsIndexing) {
                    isHandled = true;
                    if (contains(ev.getX(), lastTouchedY)) {
                        updateScroll(lastTouchedY);
                    }
                }
                break;
        }
        return isHandled;
    }

    private void updateScroll(float pointY) {
        mCurrentSelectedSection = getSectionByPoint(pointY);
        // The touch y is turned into an offset inside the selected section's band, then divided by
        // the scale coefficient to get list pixels. For example, a 30px offset at coefficient 0.5
        // means 60px into the section. Touches outside the area use offset 0.
        float relativeTouchedY = pointY - sectionArea.top;
        if (relativeTouchedY < 0) {
            relativeTouchedY = 0;
        } else if (relativeTouchedY > sectionArea.height()) {
            relativeTouchedY = 0;
        } else {
            relativeTouchedY -= (mCurrentSelectedSection > 0? sectionDrawHeights.get(mCurrentSelectedSection - 1) : 0);
        }
        // With no content height the coefficient is 0. Dividing by it is avoided and the scroll
        // lands on the section top.
        if (sectionScaleHeightCoefficient != 0) {
            relativeTouchedY /= sectionScaleHeightCoefficient;
        } else {
            relativeTouchedY = 0;
        }
        // The value is negated because setSelectionFromTop takes the item's top relative to the
        // list. Moving deeper into a section shifts that item upward.
        getHelper().scroll(mCurrentSelectedSection, (int) -relativeTouchedY);
        mCurrentSection = mCurrentSelectedSection;
    }

    /**
	 * Updates the list dimension.
	 *
	 * @param w w
	 * @param h h
	 */
	public void updateListDimention(final int w, final int h) {
		updateListDimention(w, h, false);
	}

	/**
	 * Updates the list dimension.
	 *
	 * @param w w
	 * @param h h
	 * @param forceRecalculate forceRecalculate
	 */
	public void updateListDimention(final int w, final int h, boolean forceRecalculate) {
		mListViewWidth = w;
		mListViewHeight = h;
        float xOffset = w - mIndexbarMarginRight;
        mIndexbarRect.left = xOffset - mIndexbarWidth;
		mIndexbarRect.top = 0;
        mIndexbarRect.right = xOffset;
        mIndexbarRect.bottom = h;
		recalculateSectionDimensions(forceRecalculate);
	}

	/**
	 * Recalculate section dimensions.
	 *
	 * @param forceRecalculate forceRecalculate
	 */
	private void recalculateSectionDimensions(boolean forceRecalculate) {
        sectionArea.top = mIndexbarRect.top + padding.top;
		sectionArea.bottom = mListViewHeight - padding.bottom;
		sectionArea.left = mListViewWidth - senseAreaW;
		sectionArea.right = mListViewWidth;
        // Full recalculation runs on the first layout or when forced. A forced pass first drops
        // the adapter's cached view heights so they are measured again at the new width. Otherwise
        // only the scaled draw heights are refreshed for the new area height.
        if (sectionHeights == null || forceRecalculate) {
			// make dirty
			if (forceRecalculate) {
				final FastScrollableAdapter adapter = getHelper().getFastScrollerDataSupplier();
                if (adapter != null) {
                    adapter.resetCachedDimentions();
                }
            }
            invalidate();
        } else {
            recalculateDrawSectionHeights();
        }
    }

    /**
     * Show.
     */
    public void show() {
        if (mState == STATE_HIDDEN) {
            setState(STATE_SHOWING);
        } else if (mState == STATE_HIDING) {
            // Re-entering HIDING restarts the delayed fade, which keeps the bar visible for
            // another full hide delay.
            setState(STATE_HIDING);
        }
    }

    public void hide() {
        if (mState == STATE_SHOWN) {
            setState(STATE_HIDING);
        }
    }

    /**
     * Sets the state.
     * @param state state
     */
    private void setState(int state) {
        // Values outside the four known states are ignored, leaving the current state and pending
        // messages untouched.
        if (state < STATE_HIDDEN || state > STATE_HIDING) {
            return;
        }
        mState = state;
        switch (mState) {
            case STATE_HIDDEN:
                // Cancel any fade effect we were in the middle of
                mHandler.removeMessages(MESSAGE_CODE);
                break;
            case STATE_SHOWING:
                fade(SHOW_DELAY);
                break;
            case STATE_SHOWN:
                // Cancel any fade effect we were in the middle of
                mHandler.removeMessages(MESSAGE_CODE);
                break;
            case STATE_HIDING:
                // Only fade out after showing for 3 seconds
                fade(HIDE_DELAY);
                break;
        }
    }

    /**
     * Contains.
     *
     * @param x x
     * @return true, if successful
     */
    public boolean contains(float x) {
        // Determine if the point is in the bound of the sense area
        if (x >= sectionArea.left) {
            return true;
        }
        return false;
    }
    /**
     * @param x x
     * @param y y
     * @return true, if successful
     */
	public boolean contains(float x, float y) {
		return (x >= sectionArea.left &&
				y >= mIndexbarRect.top + padding.top &&
				y <= mIndexbarRect.top + mIndexbarRect.height() - padding.bottom);
	}

	/**
	 * Gets the section by point.
	 *
	 * @param py py
	 * @return the section by point
	 */
	private int getSectionByPoint(final float py) {
		// Points above the area, or a missing section table, map to section 0. Points at or below
		// the bottom map to the last section.
		int result = 0;
		if (mSections == null || mSections.length == 0 ||
				sectionHeights == null || sectionHeights.length == 0) {
			return result;
		}
		if (py < sectionArea.top) {
			return result;
		} else if (py >= sectionArea.bottom) {
			return mSections.length - 1;
		}
		final float off = py - sectionArea.top;
		int length = sectionDrawHeights.size();
		for (int i=0 ; i < length; ++i) {
			if (off < sectionDrawHeights.get(i)) {
				return i;
			}
		}
		return result;
	}

	/**
	 * Fade.
	 *
	 * @param fadeDelay fadeDelay
	 */
	private void fade(long fadeDelay) {
		// Only one fade message is ever pending, so a new delay replaces any earlier tick instead
		// of stacking with it.
		mHandler.removeMessages(MESSAGE_CODE);
		mHandler.sendEmptyMessageDelayed(MESSAGE_CODE, fadeDelay);
	}

	/**
	 * Call from view when datasource data change.
	 */
	public void invalidate() {
		// Heights are rebuilt before sections so that both come from the same indexer snapshot.
		// Sections are kept only when the indexer returns a BoardSection array; otherwise
		// mSections stays null and nothing is drawn.
		mSections = null;
        recalculateSectionHeights();
		final SectionIndexer indexer = getHelper().getIndexer();
		if (indexer != null) {
			Object[] objSections = indexer.getSections();
			if (objSections != null && objSections instanceof BoardSection[]) {
				BoardSection[] fsSections = (BoardSection[]) objSections;
				int length = fsSections.length;
				mSections = new FastScrollingSection[length];
				for (int i = 0; i < length; ++i) {
					mSections[i] = new FastScrollingSection(fsSections[i]);
				}
			}
		}
	}
	
	/**
	 * Recalculate section heights.
	 */
	public void recalculateSectionHeights() {
        totalHeight = 0;
        PFFastScrollerHelper helper = getHelper();
        FastScrollableAdapter adapter = helper.getFastScrollerDataSupplier();
        SectionIndexer indexer = helper.getIndexer();
        int secLength = indexer != null? indexer.getSections().length : 0;
        // sectionHeights holds running totals. For example, views of 100, 150 and 80 give {100,
        // 250, 330}, and totalHeight ends at 330.
        sectionHeights = new float[secLength];
		if (adapter != null) {
			for (int i=0; i<secLength; ++i) {
				totalHeight += adapter.getViewHeight(i, mListViewWidth);
				sectionHeights[i] = totalHeight;
			}
		}

		recalculateDrawSectionHeights();
	}

	/**
	 * View height of section has changed. Recalculate total height.
	 *
	 * @param sectionIndex section index
	 */
	public void updateSectionHeight(final int sectionIndex) {
		if (sectionIndex < 0 || sectionIndex >= sectionHeights.length) {
			// Nop. sectionIndex is out of range.
			return;
		}
		final FastScrollableAdapter adapter = getHelper().getFastScrollerDataSupplier();
		if (adapter == null) {
			// Nop.
			return;
		}
		float delta = 0.0f;
		int height = adapter.getViewHeight(sectionIndex, mListViewWidth);
		if (sectionIndex == 0) {
			// The delta is the new height minus the old height, recovered from the running totals.
			// It is added to this entry and every later one so the totals stay cumulative.
			delta = height - sectionHeights[sectionIndex];
		} else {
			delta = height - (sectionHeights[sectionIndex] - sectionHeights[sectionIndex-1]);
		}
		int length = sectionHeights.length;
		for (int i=sectionIndex; i < length; ++i) {
			sectionHeights[i] += delta;
		}
		totalHeight = (int) (totalHeight + delta);

		recalculateDrawSectionHeights();
	}

	/**
	 * Recalculate draw section heights.
	 */
	protected void recalculateDrawSectionHeights() {
	    float sectionAreaHeight = sectionArea != null ? sectionArea.height() : 0;
		// Scales list pixels to index-bar pixels. For example, a 500px area over 2000px of content
		// gives 0.25. With zero content the coefficient is 0 and every draw height collapses to 0.
		sectionScaleHeightCoefficient = totalHeight != 0? sectionAreaHeight / totalHeight : 0.f;
		int size = sectionHeights.length;
		sectionDrawHeights = new SparseArray<>(size);
		for (int i=0; i<size; ++i) {
			sectionDrawHeights.put(i, sectionHeights[i] * sectionScaleHeightCoefficient);
		}
	}

	/**
	 * Increase alpha rate.
	 *
	 * @return true, if max
	 */
	protected boolean increaseAlphaRate() {
		// Each step closes 10% of the gap to full opacity. Starting from 0 this gives 0.1, 0.19,
		// 0.271 and so on, and the value is clamped at MAX_OPACITY.
		mAlphaRate += (1.0f - getAlphaRate()) * 0.1f;
		if (mAlphaRate >= MAX_OPACITY) {
			mAlphaRate = MAX_OPACITY;
			return true;
		}
		onUpdateAlpha();
		return false;
	}

	/**
	 * Reduce alpha rate.
	 *
	 * @return true, if zero
	 */
	protected boolean reduceAlphaRate() {
		// Each step removes 10% of the current alpha. This decay would never reach 0 on its own,
		// so anything below 0.1 is snapped to 0 and the fade ends.
		mAlphaRate -= getAlphaRate() * 0.1f;
		if (mAlphaRate < 0.1f) {
			mAlphaRate = 0.0f;
			return true;
		}
		onUpdateAlpha();
		return false;
	}

	/**
	 * Sets the alpha rate.
	 *
	 * @param newRate newRate
	 */
	private void setAlphaRate(final float newRate) {
		if (newRate < 0.f) {
			mAlphaRate = 0.f;
		} else if (newRate > MAX_OPACITY) {
			mAlphaRate = MAX_OPACITY;
		} else {
			mAlphaRate = newRate;
		}
		onUpdateAlpha();
	}

	/**
	 * Gets the alpha rate.
	 *
	 * @return the alpha rate
	 */
	protected float getAlphaRate() {
		return mAlphaRate;
	}

	/**
	 * On update alpha.
	 */
	protected void onUpdateAlpha() {
		// Maps the 0 to MAX_OPACITY rate onto paint alpha. At 0.9 this gives 229.
		int alpha = (int)(255 * mAlphaRate);
		indexTextPaint.setAlpha(alpha);
		previewTextPaint.setAlpha(alpha);
	}

}
