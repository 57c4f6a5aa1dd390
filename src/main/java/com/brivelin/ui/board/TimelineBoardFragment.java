/*
 * Fragment for the timeline board, built on the fast-scrollable board base with a BoardAdapter for
 * its ID and type. One factory fixes the type to TIMELINE with an ID of -1L, and the other takes
 * both values. While resumed, it starts the TimelineABTest measure for TIMELINE and pauses it
 * again on pause.
 */
package com.brivelin.ui.board;

import com.brivelin.db.model.BoardType;
import com.brivelin.ui.board.widget.BoardAdapter;
import com.brivelin.utils.abtest.current.TimelineABTest;

/**
 * Fragment displaying Timeline Board.
 */
public class TimelineBoardFragment extends FastScrollableBoardFragment {

    public static TimelineBoardFragment newInstance() {
        TimelineBoardFragment boardFragment = new TimelineBoardFragment();
        setFragmentArguments(boardFragment, -1L, BoardType.TIMELINE);
        return boardFragment;
    }

    /**
     * Even when built through this factory with another board type, the resume and pause hooks
     * below still use the TIMELINE measure.
     */
    public static TimelineBoardFragment newInstance(final long userID, final BoardType boardType) {
        TimelineBoardFragment boardFragment = new TimelineBoardFragment();
        setFragmentArguments(boardFragment, userID, boardType);
        return boardFragment;
    }

    @Override
    protected BoardAdapter getNewBoardAdapter(final long externalID, final BoardType type) {
        return new BoardAdapter(this, externalID, type);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started after the base resume and paused before the base pause, so the measure covers
        // only the time the fragment is fully resumed.
        TimelineABTest.getBoardMeasure(BoardType.TIMELINE).start();
    }

    @Override
    public void onPause() {
        TimelineABTest.getBoardMeasure(BoardType.TIMELINE).pause();
        super.onPause();
    }
}
