/*
 * Base list adapter for lists whose rows can start a section and that keep a pinned header while
 * scrolling. Subclasses supply the row view and the section mapping. The final getView asks
 * bindSectionHeader on every row whether to show its header. As scroll listener it tells a
 * HeaderListView to reposition the pinned header for the first visible row, and hands scroll-state
 * changes to the subclass.
 */
package com.brivelin.ui.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class HeaderAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener{
	public static final int PINNED_HEADER_GONE = 0;
	public static final int PINNED_HEADER_VISIBLE = 1;
	public static final int PINNED_HEADER_PUSHED_UP = 2;

    public abstract void notifyChildScrollChanged(int scrollState);
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);
    public abstract View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * Returns GONE only for a negative position or an empty adapter; every other case reports
     * PUSHED_UP, and VISIBLE never comes from this default.
     */
    public int getPinnedHeaderState(int position) {
		if (position < 0 || getCount() == 0) {
			return PINNED_HEADER_GONE;
		}

		return PINNED_HEADER_PUSHED_UP;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final View res = getHeaderView(position, convertView, parent);
        final boolean displaySectionHeaders = isHeaderForSection(position);
        this.bindSectionHeader(res, position, displaySectionHeaders);

        return res;
	}

	/**
	 * A row starts its section when that section's first position is the row itself. For example,
	 * if rows 3 to 5 map to section 1 and section 1 starts at 3, only row 3 shows a header.
	 */
	protected boolean isHeaderForSection(int position) {
        int section = getSectionForPosition(position);

        return getPositionForSection(section) == position;
	}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (view instanceof HeaderListView) {
            ((HeaderListView) view).configureHeaderView(firstVisibleItem);
            view.requestLayout();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        notifyChildScrollChanged(scrollState);
    }
}
