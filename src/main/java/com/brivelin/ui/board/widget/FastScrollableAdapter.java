/*
 * Base for header adapters used with fast scrolling; it stores a FastScroller set from outside and
 * can measure a single row's height without that row being on screen. Subclasses supply
 * resetCachedDimentions.
 */
package com.brivelin.ui.board.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivelin.ui.widget.HeaderAdapter;

public abstract class FastScrollableAdapter extends HeaderAdapter {
    private FastScroller mScroller;

    public abstract void resetCachedDimentions();
    
    public final FastScroller getScroller() {
        return mScroller;
    }

    public final void setScroller(FastScroller scroller) {
        mScroller = scroller;
    }
    
    public int getViewHeight(int position, int parentWidth) {
        // Returns 0 for positions outside 0 to getCount() minus one; in range, the row is built
        // fresh with no convertView and no parent.
        int height = 0;
        if (position >= 0 && position < getCount()) {
            View view = getView(position, null, null);
            // Measure the view with the parent width as upper bound and unspecified height
            view.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // For a ViewGroup the result sums each direct child's measured height plus its top and
            // bottom margins, so children of 40 and 60 with margins of 4 and 4 each give 116;
            // child layout params must be LinearLayout.LayoutParams.
            if (view instanceof ViewGroup) {
                int mh, h;
                ViewGroup layout = (ViewGroup)view;
                View child;
                for (int c = 0, n = layout.getChildCount(); c < n; c++) {
                	child = layout.getChildAt(c);
                	mh = 0;
                	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();
            		h = child.getMeasuredHeight();
                	if (lp != null) {
                		mh += lp.topMargin;
                		mh += lp.bottomMargin;
                	}
                	height += h + mh;
                }
            } else {
                height = view.getMeasuredHeight(); 
            }
        }
        return height;
    }
}
