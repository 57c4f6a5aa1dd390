/*
 * Fragment for an editable board shown as a plain list rather than the fast-scrolling timeline.
 * Its factory stores the external ID and board type as fragment arguments, and its overrides
 * supply the list parts: a BoardScrollListener for scroll events, a BoardAdapter built for the
 * same ID and type, the empty-list placeholder ID, and an inflated board layout.
 */
package com.brivelin.ui.board;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.brivelin.db.model.BoardType;
import com.brivelin.lib.R;
import com.brivelin.ui.board.widget.AbstractBoardAdapter;
import com.brivelin.ui.board.widget.BoardAdapter;
import com.brivelin.ui.board.widget.BoardScrollListener;

public class PlainBoardFragment extends EditableBoardFragment {

    /**
     * Uses a factory rather than constructor arguments so the ID and type are stored through
     * setFragmentArguments on the new instance.
     */
    public static PlainBoardFragment newInstance(final long externalID, final BoardType type) {
        PlainBoardFragment boardFragment = new PlainBoardFragment();
        setFragmentArguments(boardFragment, externalID, type);
        return boardFragment;
    }

    @Override
    protected AbsListView.OnScrollListener getOnScrollListListener() {
        return new BoardScrollListener();
    }

    @Override
    protected AbstractBoardAdapter getNewBoardAdapter(final long externalID, final BoardType type) {
        return new BoardAdapter(this, externalID, type);
    }

    @Override
    protected int getEmptyListPlaceholderResource() {
        return R.id.board_empty;
    }

    @Override
    protected View getBoard(LayoutInflater inflater) {
        // Inflates with a null root, so the layout's root layout parameters are not resolved
        // against a parent here.
        return inflater.inflate(R.layout.fragment_board, null);
    }
}
