/*
 * Fast-scroll controls for a list view: enabling, always-visible display and access to its
 * FastScroller.
 */
package com.brivelin.ui.board.widget;

public interface FastScrollableListView {
    boolean isFastScrollEnabled();

    void setFastScrollEnabled(boolean enabled);

    void setFastScrollAlwaysVisible(boolean alwaysVisible);

    FastScroller getScroller();
}
