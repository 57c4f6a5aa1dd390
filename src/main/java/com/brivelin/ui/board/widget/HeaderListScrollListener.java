/*
 * Pauses image loading while the list flings and resumes it once the list is idle or
 * touch-scrolling; every scroll callback refreshes the pinned header for the first visible item.
 */
package com.brivelin.ui.board.widget;

import android.widget.AbsListView;

import com.brivelin.ui.widget.HeaderListView;
import com.brivelin.utils.imageloader.BriveLinImageLoader;

/**
 * Class for header listener
 */
@SuppressWarnings("unused")
public class HeaderListScrollListener implements AbsListView.OnScrollListener {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            BriveLinImageLoader.pause();
        } else {
            BriveLinImageLoader.resume();
        }
    }

    /**
     * The view is cast to HeaderListView, so attaching this listener to any other list type throws
     * ClassCastException on its first scroll.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ((HeaderListView)view).configureHeaderView(firstVisibleItem);
        view.requestLayout();
    }
}
