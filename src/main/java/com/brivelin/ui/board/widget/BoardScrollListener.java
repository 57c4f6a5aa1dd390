/*
 * Scroll listener for board lists that, after the base header-list handling, calls request() on
 * the content layout of every child row visible in the list. It needs a HeaderListView whose
 * children are all tagged with a PFGridViewCellHolder.
 */
package com.brivelin.ui.board.widget;

import android.widget.AbsListView;

import com.brivelin.ui.widget.HeaderListView;

public class BoardScrollListener extends HeaderListScrollListener {
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        HeaderListView headerListView = (HeaderListView) view;
        int childCount = headerListView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Each child's tag is cast without a check, so a child with another tag type fails
            // here.
            BoardAdapter.PFGridViewCellHolder cellViewHolder = (BoardAdapter.PFGridViewCellHolder) headerListView.getChildAt(i).getTag();
            cellViewHolder.contentLayout.request();
        }
    }
}
