/*
 * Draws a month-labelled fast scroll bar beside the timeline, and a pointed thumb that follows the
 * finger. The constructor prepares every paint once and renders the thumb's shape into a bitmap,
 * so later draws only copy it. invalidate() rebuilds one label per section from the indexer's
 * BoardSection array, shrinking or dropping labels that would collide with the label above.
 * Section marks use those labels, while the thumb's preview uses the parent's sections. Nothing is
 * drawn unless showNow was true, and alpha changes are pushed into the bar and background paints.
 */
package com.brivelin.ui.boards.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.View;
import android.widget.SectionIndexer;

import com.brivelin.lib.R;
import com.brivelin.model.BoardSection;
import com.brivelin.ui.board.widget.FastScroller;
import com.brivelin.ui.widget.FastScrollingSection;
import com.brivelin.utils.Fonts;
import com.brivelin.utils.Utils;

/**
 * Defines a fast scroller for the timeline view that has month-based sections and an optional scrollbar.
 *
 */
public class TimelineScroller extends FastScroller {

    @SuppressWarnings("unused")
    private static final String TAG = TimelineScroller.class.getSimpleName();

    private final Paint scrollbarMonthTextPaint;
    private final Paint scrollbarMonthPaint;
    private final Paint scrollbackgroundPaint;
    private final Paint[] previewTextPaints;
    private final Paint thumbBackgroundPaint;
    private final float textXOffset;
    private final float textYOffset;
    private final float defaultTextSize;

    /**
     * Full bitmap width of the thumb: the body width plus half its height, where the extra part
     * holds the arrow tip that points at the bar.
     */
    private final int thumbWidth;
    private final int thumbHalfHeight;
    private final Bitmap thumbBackgroundCache;
    private float monthLineWidth;
    private boolean drawScrollbar;
    /**
     * Half the default label size, used as each label's vertical half-extent around its section's
     * y when checking for overlap.
     */
    private float monthTextAlignValue;
    private float monthTextPadding;
    private float minBetweenMonthPadding;

    /**
     * Labels drawn next to each section dash. It is null when the indexer gives no BoardSection
     * array, and a null entry hides that section's label.
     */
    private FastScrollingSection[] mSections;
    private FastScrollingSection[] mThumbSections;

    @Override
    public FastScrollingSection[] getSections() {
        return mSections;
    }

    public TimelineScroller(final Context context, final PFFastScrollerHelper helper, final boolean showNow) {
        super(context, helper);
        drawScrollbar = showNow;

        final Resources res = context.getResources();
        monthLineWidth = res.getDimension(R.dimen.fastscroller_scroller_dash_mw) * getDensity();
        minBetweenMonthPadding = res.getDimension(R.dimen.fastscroller_between_month_padding);
        defaultTextSize = Utils.getDimentionResource(res, R.dimen.fastscroller_scroller_monthtextsize);
        monthTextAlignValue = defaultTextSize / 2f;
        monthTextPadding = res.getDimension(R.dimen.fastscroller_scroller_monthtextxoffset);
        // Initiate the date text painter and sizes
        scrollbarMonthTextPaint = new Paint();
        scrollbarMonthTextPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        // The custom font is set only outside the layout editor preview, where isInEditMode()
        // returns true.
        if (!new View(context).isInEditMode()) {
            scrollbarMonthTextPaint.setTypeface(Fonts.getInstance(context).getFont(Fonts.TypeFonts.REGULAR));
        }
        scrollbarMonthTextPaint.setTextAlign(Paint.Align.RIGHT);
        scrollbarMonthTextPaint.setTextSize(defaultTextSize);
        scrollbarMonthTextPaint.setColor(res.getColor(R.color.fastscroll_month));

        // Initiate the scroller month and date line painter
        scrollbarMonthPaint = new Paint();
        scrollbarMonthPaint.setColor(res.getColor(R.color.fastscroll_timedash_month));
        scrollbarMonthPaint.setStrokeWidth(3.0f);
        scrollbarMonthPaint.setColor(Color.BLACK);
        scrollbarMonthPaint.setAlpha((int) (255.0f * getAlphaRate()));
        // Initiate the scroller background painter

        scrollbackgroundPaint = new Paint();
        int color = res.getColor(R.color.fastscroll_background);
        scrollbackgroundPaint.setColor(color);
        scrollbackgroundPaint.setAlpha((int) (255.0f * getAlphaRate()));

        textXOffset = res.getDimension(R.dimen.fastscroller_thumbtext_xoffset);

        // Initiate the thumb text painter and sizes
        previewTextPaints = new Paint[2];
        Paint scrollbarPreviewTextPaintBig = new Paint();
        scrollbarPreviewTextPaintBig.setAntiAlias(true);
        scrollbarPreviewTextPaintBig.setTextSize(res.getDimension(R.dimen.fastscroller_thumb_textBig));
        scrollbarPreviewTextPaintBig.setTextAlign(Paint.Align.LEFT);
        scrollbarPreviewTextPaintBig.setColor(res.getColor(R.color.fastscroll_thumb_text));
        previewTextPaints[0] = scrollbarPreviewTextPaintBig;

        FontMetrics cachedMetrics = scrollbarPreviewTextPaintBig.getFontMetrics();
        // Baseline offset for the thumb text: the big font's full line height (bottom minus top)
        // less a configured top offset.
        textYOffset = (cachedMetrics.bottom - cachedMetrics.top)
                - res.getDimension(R.dimen.fastscroller_thumbtext_topOffset);

        Paint scrollbarPreviewTextPaintSmall = new Paint();
        scrollbarPreviewTextPaintSmall.setAntiAlias(true);
        scrollbarPreviewTextPaintSmall.setColor(res.getColor(R.color.fastscroll_thumb_text));
        scrollbarPreviewTextPaintSmall.setTextSize(res.getDimension(R.dimen.fastscroller_thumb_textSmall));
        scrollbarPreviewTextPaintSmall.setTextAlign(Paint.Align.LEFT);
        previewTextPaints[1] = scrollbarPreviewTextPaintSmall;

        // Initiate the thumb handle (background)
        thumbBackgroundPaint = new Paint();
        thumbBackgroundPaint.setColor(res.getColor(R.color.fastscroll_thumb_background));

        // Calculate the width and height covers the dates
        int width = (int) res.getDimension(R.dimen.fastscroller_thumb_width);
        // Example: width 100 and height 40 give thumbHalfHeight 20 and thumbWidth 120.
        int height = (int) res.getDimension(R.dimen.fastscroller_thumb_height);
        thumbHalfHeight = height / 2;
        thumbWidth = width + thumbHalfHeight;

        // Traces a pentagon: a width-by-height rectangle whose right side is replaced by two edges
        // meeting at (thumbWidth, thumbHalfHeight), the arrow tip.
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        path.lineTo(thumbWidth, thumbHalfHeight);
        path.lineTo(width, height);
        path.lineTo(0, height);

        this.thumbBackgroundCache = Bitmap.createBitmap(thumbWidth, height, Config.ARGB_8888);
        final Canvas canv = new Canvas(this.thumbBackgroundCache);
        canv.drawPath(path, thumbBackgroundPaint);
    }

    @Override
    public void draw(final Canvas canvas) {
        // With drawScrollbar false the parent's draw() never runs, so none of its drawing happens.
        if (drawScrollbar) {
            super.draw(canvas);
        }
    }

    @Override
    public void drawFastScrollerBackground(final Canvas c) {
        RectF rect = this.getIndexbarRect();
        RectF padding = this.getPadding();

        // Fills the index bar, then draws one dash at its bottom-right corner, inset by the
        // padding, with the same paint as the section dashes.
        c.drawRect(rect.left, rect.top, rect.right, rect.bottom, scrollbackgroundPaint);
        final float x = rect.right - padding.right;
        final float y = rect.bottom - padding.bottom;
        c.drawLine(x - monthLineWidth, y, x, y, getIndexTextPaint());
    }

    @Override
    protected void drawFastScrollbarSectionMark(final Canvas c, final float x, final float y, final int sectionIndex) {
        // Marks draw nothing until invalidate() has built mSections, and sectionIndex must lie
        // within that array.
        if (null != mSections) {
            FastScrollingSection section = mSections[sectionIndex];
            final Paint linePaint = getIndexTextPaint();
            c.drawLine(x, y, x - monthLineWidth, y, linePaint);

            if (section != null) {
                // The dash runs left from x by monthLineWidth. The label is placed a further
                // monthTextPadding to the left and gets the current alpha rate, since label paints
                // are not updated by onUpdateAlpha().
                section.drawText(c, x - monthLineWidth - (monthTextPadding), y, getAlphaRate());
            }
        }
    }

    @Override
    public Paint getIndexTextPaint() {
        return scrollbarMonthPaint;
    }

    @Override
    protected void drawFastScrollThumb(final Canvas c, final int sectionIndex) {
        // The preview texts come from getCurrentSelectedSection(); the sectionIndex argument is
        // not read.
        int selectedSection = getCurrentSelectedSection();
        if (null != mThumbSections && mThumbSections.length > 0) {
            // The left edge is placed so the tip touches the bar's left side; for example, a bar
            // at x 900 with thumbWidth 120 puts the bitmap at 780.
            int sizeTop = (int) (getIndexbarRect().left - thumbWidth);
            float top = getLastTouchedY() - thumbHalfHeight;
            c.drawBitmap(thumbBackgroundCache, sizeTop, top, thumbBackgroundPaint);
            mThumbSections[selectedSection].drawTexts(c, sizeTop + textXOffset, top + textYOffset,
                    previewTextPaints);
        }
    }

    @Override
    protected void onUpdateAlpha() {
        super.onUpdateAlpha();
        // Only the bar and background paints follow the fade; the thumb and its texts keep their
        // opacity.
        int alpha = (int) (255.0f * getAlphaRate());

        scrollbarMonthPaint.setAlpha(alpha);
        scrollbackgroundPaint.setAlpha(alpha);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        SparseArray<Float> sectionsHeightCache = getSectionDrawHeights();
        // Cleared first so that, when the indexer is missing or holds no BoardSection array, no
        // stale labels remain and section marks draw nothing.
        mSections = null;
        mThumbSections = super.getSections();
        SectionIndexer indexer = getHelper().getIndexer();
        if (null != indexer) {
            Object[] srcObjectSections = indexer.getSections();
            if (srcObjectSections instanceof BoardSection[]) {
                final BoardSection[] srcSections = (BoardSection[]) srcObjectSections;
                final int len = srcSections.length;

                mSections = new FastScrollingSection[len];

                float preY = 0;
                for (int i = 0; i < len; i++) {
                    float fontSize = defaultTextSize;
                    final float thisY = sectionsHeightCache.get(i);
                    // A label collides when the previous label's lower half-extent reaches this
                    // label's upper one; its size then becomes twice the free gap minus
                    // minBetweenMonthPadding. Example: default 20 (half 10), preY 0, thisY 15,
                    // padding 4: 10 >= 5 holds, so the size is 2*(15-10-0)-4 = 6. At thisY 30 the
                    // test 10 >= 20 fails and 20 is kept. The last section always keeps the
                    // default.
                    if (i < len - 1
                            && monthTextAlignValue + preY >= thisY
                            - (monthTextAlignValue)) {
                        fontSize = (2 * (thisY - monthTextAlignValue - preY) - minBetweenMonthPadding);
                    }
                    // A size of zero or less means there is no room; thisY 12 with the values
                    // above gives 2*2-4 = 0, so the label is dropped.
                    if (fontSize > 0.0f) {
                        // Each label gets its own copy of the base paint, so resizing one label
                        // leaves the others unchanged.
                        Paint paint = new Paint(scrollbarMonthTextPaint);
                        paint.setTextSize(fontSize);
                        mSections[i] = new FastScrollingSection(srcSections[i].getMonthName(), paint,
                                fontSize / 2);
                    } else {
                        mSections[i] = null;
                    }
                    preY = thisY;
                }
            }
        }

    }

}
