/*
 * Chronicle variant of the scrollable board. It uses a chronicle header, a header-aware scroll
 * listener and no row dividers, and a long press on a row starts the adapter's quick edit mode.
 * While the fragment is resumed, the CHRONICLE board measure runs, and it is paused on pause.
 */
package com.brivelin.ui.board;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.brivelin.db.model.BoardType;
import com.brivelin.lib.R;
import com.brivelin.ui.board.widget.ChronicleAdapter;
import com.brivelin.ui.board.widget.HeaderListScrollListener;
import com.brivelin.ui.board.widget.TimelineListView;
import com.brivelin.utils.abtest.current.TimelineABTest;

public class ChronicleBoardFragment extends FastScrollableBoardFragment {
	
	public static ChronicleBoardFragment newInstance() {
		final ChronicleBoardFragment f = new ChronicleBoardFragment();
		// Without a source, the board uses the UNDEFINED_SOURCE_ID value -1 and the CHRONICLE
		// type.
		setFragmentArguments(f, -1, BoardType.CHRONICLE);
		return f;
	}
	
	/**
	 * Creates a board bound to a specific source id, and the type may be any board type, not only
	 * CHRONICLE.
	 */
	public static ChronicleBoardFragment newInstance(final long id, final BoardType type) {
		final ChronicleBoardFragment f = new ChronicleBoardFragment();
		setFragmentArguments(f, id, type);
		return f;
	}
	
	@Override
	protected int getBoardHeaderLayoutResource() {
		return R.layout.item_board_chronicle_header;
	}
	
	@Override
	protected View getBoard(final LayoutInflater inflater) {
		// Uses the same layout as the parent class but adds the long-press hook. The cast requires
		// board_listview in that layout to be a TimelineListView.
		final View boardView = inflater.inflate(R.layout.fragment_timeline_board, null);
		final TimelineListView listView = (TimelineListView) boardView.findViewById(R.id.board_listview);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(final android.widget.AdapterView<?> parent, final View view,
                    final int position, final long id)
            {
                getBoardAdapter().startQuickEditMode(ChronicleBoardFragment.this);
                // Returning false leaves the long press unconsumed after quick edit mode starts.
                return false;
            };
        });
		return boardView;
	}

	@Override
	protected AbsListView.OnScrollListener getOnScrollListListener() {
		// Replaces the parent's BoardScrollListener with a HeaderListScrollListener.
		return new HeaderListScrollListener();
	}
	
	@Override
	protected ChronicleAdapter getNewBoardAdapter(final long externalID, final BoardType type) {
		return new ChronicleAdapter(this, externalID, type);
	}
	
	@Override
	protected int getEmptyListPlaceholderResource() {
		return R.id.board_empty;
	}
	
	@Override
	public void onStart() {
	    // The divider is set after super.onStart, so it is applied each time the fragment starts,
	    // after the data source has resumed.
	    super.onStart();
		// in Chronicle, there is always no divider between list items
		getBoardListView().setDividerHeight(0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		TimelineABTest.getBoardMeasure(BoardType.CHRONICLE).start();
	}
	
	@Override
	public void onPause() {
		// The measure is paused before super.onPause, mirroring the start after super.onResume.
		TimelineABTest.getBoardMeasure(BoardType.CHRONICLE).pause();
		super.onPause();
	}
}
