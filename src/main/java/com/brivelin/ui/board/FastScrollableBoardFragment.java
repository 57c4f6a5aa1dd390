/*
 * Adds a fast scroller and an action-bar year spinner to the editable board. A DataSetObserver on
 * the adapter refreshes both whenever the board data changes or is invalidated. It is registered
 * in onResume and removed in onPause, so onResume also forces one refresh to catch up on changes
 * made while paused. Choosing a spinner entry asks the adapter to jump to that year by position.
 * onStop reports and restarts the board's time measure before the base class pauses the data
 * source.
 */
package com.brivelin.ui.board;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.MenuItem;
import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.db.model.BoardType;
import com.brivelin.lib.R;
import com.brivelin.ui.adapter.NavAdapterWithSubCaption;
import com.brivelin.ui.board.widget.AbstractBoardAdapter;
import com.brivelin.ui.board.widget.BoardScrollListener;
import com.brivelin.ui.board.widget.FastScrollableListView;
import com.brivelin.ui.widget.ActionBarFragment;
import com.brivelin.utils.abtest.current.TimelineABTest;

import java.util.ArrayList;

/**
 * Board fragment with a fast scroller and a year spinner in the action bar.
 * 
 * The spinner lists the years of the board and jumps to the selected year.
 * Scroller and spinner are refreshed whenever the board data changes.
 */
abstract class FastScrollableBoardFragment extends EditableBoardFragment implements ActionBarFragment {

    private static final String TAG = FastScrollableBoardFragment.class.getSimpleName();

    private NavAdapterWithSubCaption headerSpinnerAdapter;

    private View actionBarView;
    
    /**
     * Both callbacks do the same work, so either kind of adapter notification refreshes the
     * scroller and the spinner. The list view must be a FastScrollableListView for the casts.
     */
    private DataSetObserver invalidateObserver = new DataSetObserver() {
        public void onChanged() {
            super.onChanged();
            ((FastScrollableListView) getBoardListView()).getScroller().invalidate();
            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.d(TAG, "Invalidate the header spinner for the board");
            }
            invalidateSpinnerData();
        };
        
        public void onInvalidated() {
            super.onInvalidated();
            ((FastScrollableListView) getBoardListView()).getScroller().invalidate();
            invalidateSpinnerData();
        };
    };
    
    @Override
    protected AbsListView.OnScrollListener getOnScrollListListener() {
        return new BoardScrollListener();
    }
    
    @Override
    protected View getBoard(final LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_timeline_board, null);
    }
    
    @Override
    protected int getEmptyListPlaceholderResource() {
        return R.id.board_empty;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        // The base class builds the list and adapter first, which lets the placeholder processor
        // be attached to that adapter. The spinner view is built here so prepareActionBar can
        // reuse it.
        final View mainView = super.onCreateView(inflater, container, savedInstanceState);
        getBoardAdapter().setEmptyPlaceholderProcessor(new BoardPlaceholderProcessor(getEmptyListPlaceholderView()));
        actionBarView = prepareCustomHeaderSpinner();
        return mainView;
    }
    
    @Override
    public final void prepareActionBar() {
        final ActionBar actionBar = getSherlockActivity().getSupportActionBar();

        // Reuses the spinner built in onCreateView and only builds one if it is still missing.
        if (actionBarView == null) {
            actionBarView = prepareCustomHeaderSpinner();
        }
        
        // actionbar params are set every time the action bar is prepared
        actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(Gravity.CENTER));
    }

    /**
     * Subclasses may override this method to create their own spinner view
     */
    protected View prepareCustomHeaderSpinner() {
        final View customHeaderBar = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.actionbar_board,
                null);
        final IcsSpinner headerSpinner = (IcsSpinner) customHeaderBar.findViewById(R.id.spinner);
        headerSpinnerAdapter = createHeaderSpinnerAdapter();
        headerSpinner.setAdapter(headerSpinnerAdapter);
        headerSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
            public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
                try {
                    final AbstractBoardAdapter boardAdapter = getBoardAdapter();
                    if (boardAdapter != null) {
                        // The spinner position is passed as the year index, so entries must stay
                        // in the same order as getYearsTitles.
                        boardAdapter.selectYear(position);
                    }
                } catch (Exception e) {
                    // errors while jumping to the selected year are ignored
                }
            };

            public void onNothingSelected(IcsAdapterView<?> parent) {
            };
        });
        return customHeaderBar;
    }

    protected NavAdapterWithSubCaption createHeaderSpinnerAdapter() {
        // Starts with empty title and subtitle lists; invalidateSpinnerData fills them in later.
        // The first layout is for the closed spinner and the drop-down layout is for the open
        // list.
        final NavAdapterWithSubCaption headerSpinnerAdapter = new NavAdapterWithSubCaption(
                getSherlockActivity(), R.layout.spinner_dropdown_timeline_item_header,
                new ArrayList<CharSequence>(), new ArrayList<CharSequence>());
        headerSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_timeline_item);
        return headerSpinnerAdapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        final FastScrollableListView boardListView = (FastScrollableListView) getBoardListView();
        final AbstractBoardAdapter boardAdapter = getBoardAdapter();
        if (boardAdapter != null) {
            boardAdapter.registerDataSetObserver(invalidateObserver);
            // Changes made while the observer was unregistered are not reported, so the scroller
            // and spinner are refreshed here directly.
            boardListView.getScroller().invalidate();
            invalidateSpinnerData();
        }
    }

    @Override
    public void onPause() {
        final AbstractBoardAdapter boardAdapter = getBoardAdapter();
        if (boardAdapter != null) {
            boardAdapter.unregisterDataSetObserver(invalidateObserver);
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up returns false here rather than reaching the base class, which would otherwise
                // finish the activity.
                handled = false;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    protected void invalidateSpinnerData() {
        ArrayList<CharSequence> timeline;
        ArrayList<CharSequence> photosCount;

        final AbstractBoardAdapter boardAdapter = getBoardAdapter();
        if (boardAdapter != null) {
            timeline = boardAdapter.getYearsTitles();
            photosCount = boardAdapter.getYearsSubtitles();
        } else {
            timeline = new ArrayList<CharSequence>(1);
            photosCount = new ArrayList<CharSequence>(1);
        }
        // An empty board still gets one spinner entry. For example, with no adapter both lists
        // start empty, so the spinner shows a single menu_timeline title with the subtitle "0".
        if (timeline.size() == 0) {
            timeline.add(getString(R.string.menu_timeline));
            photosCount.add("0");
        }

        // Titles and subtitles are matched by position, so the adapter's two year lists must be
        // the same length.
        if (headerSpinnerAdapter != null) {
            headerSpinnerAdapter.setSecondaryItems(photosCount);
            headerSpinnerAdapter.setItems(timeline);
        }
    }
    
    @Override
    public void onStop() {
        trackDownBoringEvent();
        super.onStop();
    }
    
    private void trackDownBoringEvent() {
        // The default is CHRONICLE, and only a TimelineBoardFragment switches it to TIMELINE.
        BoardType type = BoardType.CHRONICLE;
        if (this instanceof ChronicleBoardFragment) {
            type = BoardType.CHRONICLE;
        } else if (this instanceof TimelineBoardFragment) {
            type = BoardType.TIMELINE;
        }
        if (type != null) {
            // Reports the current measure and then restarts it, so each stop is tracked
            // separately.
            TimelineABTest.getBoardMeasure(type).track(BriveLinApplication.getInstance());
            TimelineABTest.restartBoardMeasure(type);
        }
    }
    
}
