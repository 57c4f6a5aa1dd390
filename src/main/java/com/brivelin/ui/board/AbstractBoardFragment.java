/*
 * Base for the board screens. onCreateView reads the source id and board type from the fragment
 * arguments, inflates the board layout, finds the empty placeholder, and wires a HeaderListView to
 * an adapter that the subclass creates. After that, the adapter's data source follows onStart and
 * onStop. The fragment acts as its own ActionMode.Callback, so the options menu's edit item opens
 * an action mode that subclasses fill in. Subclasses supply the adapter, the scroll listener and
 * the placeholder id, and can swap the layout and the pinned header.
 */
package com.brivelin.ui.board;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.brivelin.BriveLinConfig;
import com.brivelin.alert.AlertAwareFragment;
import com.brivelin.db.model.BoardType;
import com.brivelin.lib.R;
import com.brivelin.ui.board.widget.AbstractBoardAdapter;
import com.brivelin.ui.widget.HeaderListView;
import com.brivelin.utils.imageloader.BriveLinImageLoader;
import com.brivelin.utils.mixpanel.MixpanelProvider;

/**
 * 
 * This is a Base class for board fragments like Timeline and Chronicle fragments.
 * 
 * The board fragment is using HeaderListView as a based view.
 * 
 * Every data source is paused when the fragment stops and resumed when it starts.
 */
public abstract class AbstractBoardFragment extends AlertAwareFragment 
	implements ActionMode.Callback
{
	private static final String TAG = AbstractBoardFragment.class.getSimpleName();
	
	public static final String 	EXTRA_EXTERNAL_ID = "extra_external_id";
	public static final String 	EXTRA_EXTERNAL_NAME = "extra_name";
	private static final String EXTRA_EXTERNAL_TYPE = "extra_external_type";

	public static final int 	UNDEFINED_SOURCE_ID = -1;
	
	private ActionMode mActionMode = null;
	
	private HeaderListView		boardListView;
	private View				emptyPlaceholderView;
	private View				mainRootView;
	
	public View getMainRootView() {
		return mainRootView;
	}

	protected final View getEmptyListPlaceholderView() {
		return emptyPlaceholderView;
	}

	public final HeaderListView getBoardListView() {
		return boardListView;
	}
	
	/**
	 * Casts whatever the list holds, so it only works after prepareBoardListView has run; before
	 * onCreateView, boardListView is null.
	 */
	public AbstractBoardAdapter getBoardAdapter() {
		return (AbstractBoardAdapter) boardListView.getAdapter();
	}
	
	@Override
	protected int getTopBarAlertLayoutContainer() {
		return R.id.top_alert_layout;
	}

	@Override
	protected int getBottomBarAlertLayoutContainer() {
		return R.id.bottom_alert_layout;
	}

	protected int getBoardHeaderLayoutResource() {
		return R.layout.item_board_header;
	}
	
	/**
	 * Inflated with no parent. The returned root must contain a view with id board_listview,
	 * because prepareBoardListView looks it up there.
	 */
	protected View getBoard(final LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_board, null);
	}
	
	/**
	 * Stores the source id and the board type in the fragment arguments.
	 * Without arguments the board uses -1 as the source id and the TIMELINE type.
	 */
	public static void setFragmentArguments(final AbstractBoardFragment f, final long id, final BoardType type) {
		Bundle args = f.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		// The type is stored as its ordinal, and onCreateView turns it back with
		// BoardType.values()[ordinal]. Both sides therefore rely on the same enum order.
		args.putLong(EXTRA_EXTERNAL_ID, id);
		args.putInt(EXTRA_EXTERNAL_TYPE, type.ordinal());
		f.setArguments(args);
	}

	/**
	 * Basic implementation of preparation the Edit Mode for this board. It can
	 * be called always from inheriting class when edit menu item is selected.
	 */
	public final void startEditMode() {
		// startActionMode calls back into onCreateActionMode on this fragment, which builds the
		// edit menu. The data-set notification after it makes the rows redraw for edit mode.
		mActionMode = getSherlockActivity().startActionMode(this);
		getBoardAdapter().notifyDataSetChanged();
	}
	
	/**
     * The best way to stop edit mode is calling the finish method
     */
    public final void stopEditMode() {
        if (mActionMode != null) {
            // Finishing the mode triggers onDestroyActionMode, where subclasses leave edit mode
            // and clear the selection.
            mActionMode.finish();
        }
        // Needs a live adapter, so the redraw is skipped until onCreateView has set up the list.
        if (boardListView != null) {
            getBoardAdapter().notifyDataSetChanged();
        }
    }

    protected abstract AbstractBoardAdapter getNewBoardAdapter(final long externalID, final BoardType type);
    
    protected abstract AbsListView.OnScrollListener getOnScrollListListener();
    
    protected abstract int getEmptyListPlaceholderResource();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		if (BriveLinConfig.BACKEND.isVerboseLogging()) {
			Log.d(TAG, "onCreateView");
		}
		setHasOptionsMenu(true);
		// Bundle.getLong returns 0 for a missing key. So a Bundle without the id gives 0, and only
		// a missing Bundle keeps this -1.
		long externalId = -1;
		if (getArguments() != null) {
			externalId = getArguments().getLong(EXTRA_EXTERNAL_ID);
		}
		final BoardType type;
		if (getArguments() != null) {
			// As with the id, a Bundle without the type key yields 0 and so BoardType.values()[0].
			int typeNumber = getArguments().getInt(EXTRA_EXTERNAL_TYPE);
			type = BoardType.values()[typeNumber];
		} else {
			type = BoardType.TIMELINE;
		}
		
		mainRootView = getBoard(inflater);
		
		// Must be set before prepareBoardListView, which hands this view to the list as its empty
		// view.
		emptyPlaceholderView = mainRootView.findViewById(getEmptyListPlaceholderResource());
		
		prepareBoardListView(inflater, externalId, type);
		
		return mainRootView;
	}

	/**
	 * Depends on mainRootView and emptyPlaceholderView already being set by onCreateView. It
	 * builds the adapter from the parsed id and type, and adds the pinned header. The scroll
	 * listener is set only when the subclass returns one.
	 */
	protected void prepareBoardListView(final LayoutInflater inflater, final long externalId,
			final BoardType type)
	{
		boardListView = (HeaderListView) mainRootView.findViewById(R.id.board_listview);
		boardListView.setAdapter(getNewBoardAdapter(externalId, type));
		boardListView.setPinnedHeaderView(inflater.inflate(getBoardHeaderLayoutResource(), 
				boardListView, false));
		final View emptyPlaceholder = getEmptyListPlaceholderView();
		boardListView.setEmptyView(emptyPlaceholder);
		// Hidden right after being attached, so the placeholder stays out of sight until the list
		// next updates it.
		emptyPlaceholder.setVisibility(View.GONE);
		final AbsListView.OnScrollListener onScrollListListener = getOnScrollListListener();
		if (onScrollListListener != null) {
			boardListView.setOnScrollListener(onScrollListListener);
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
		final AbstractBoardAdapter boardAdapter = getBoardAdapter();
		if (boardAdapter != null) {
			// The data source resumes on each start and pauses on each stop. The adapter null
			// check lets this run even if no adapter was set.
			boardAdapter.resumeDataSource(getActivity().getBaseContext());
		}
	}
	
	@Override
	public void onStop() {
		// Image loading is stopped before the data source pauses, both ahead of super.onStop.
		BriveLinImageLoader.stop();
		final AbstractBoardAdapter boardAdapter = getBoardAdapter();
		if (boardAdapter != null) {
			boardAdapter.pauseDataSource();
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// Closes any open action mode so its selection state is reset before the fragment goes
		// away.
		stopEditMode();
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.menu_board, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			// Up finishes the hosting activity, using a slide-to-the-right exit animation.
			getSherlockActivity().finish();
			getSherlockActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		} else if (item.getItemId() == R.id.menu_board_edit) {
			MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent("board_edit_click");
			startEditMode();
		} else {
			// Anything other than Up and edit goes to the superclass, whose result is returned.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		final MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.menu_board_edit, menu);
		// Hide the album action when albums are not available
		if (!getResources().getBoolean(R.bool.has_albums)) {
			menu.findItem(R.id.menu_board_add_album).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		// Returning false tells the action mode the menu was not changed, so it keeps the one
		// built in onCreateActionMode.
		return false;
	}
	
	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		// No action item is handled at this level; subclasses override this to act on the edit
		// menu.
		return false;
	}
	
	@Override
	public void onDestroyActionMode(final ActionMode mode) {
		// fragment-depend action after edit mode end
	}

}
