/*
 * Adds multi-select editing to the board. Opening the action mode puts the EditableBoardAdapter
 * into edit mode, and closing it turns edit mode off and clears the selection. Each of the album,
 * delete and share actions first checks that something is selected, then either shows a dialog or
 * calls BriveLinCore with the selected local database ids. The album and delete dialogs call back
 * into performAlbumsAddAction and performDeleteItemsAction, and on success every operation ends
 * edit mode through stopEditMode. The adapter must be an EditableBoardAdapter, since every method
 * here casts it.
 */
package com.brivelin.ui.board;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brivelin.core.AlbumItemsAddCoreResponseReceiver;
import com.brivelin.core.CoreResponseReceiver;
import com.brivelin.core.DeleteItemsCoreResponseReceiver;
import com.brivelin.core.BriveLinCore;
import com.brivelin.core.ShareCoreResponseReceiver;
import com.brivelin.lib.R;
import com.brivelin.model.Label;
import com.brivelin.ui.AlbumAddDialogFragment;
import com.brivelin.ui.DeleteDialogFragment;
import com.brivelin.ui.UiUtils;
import com.brivelin.ui.board.widget.EditableBoardAdapter;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.List;

/**
 * This is the implementation of ActionMode created by Timeline/Chronicle.
 * Selected items can be added to albums, deleted or shared.
 * 
 * There is also hasSelectedItems check for these actions.
 */
public abstract class EditableBoardFragment extends AbstractBoardFragment
	implements AlbumAddDialogFragment.AlbumAddDialogResultReceiver,
	DeleteDialogFragment.DeleteItemsDialogResultReceiver
{
	private static final String ALBUM_FRAGMENT_TAG = "album";
	private static final String DELETE_FRAGMENT_TAG = "delete";

	private static final String TAG = EditableBoardFragment.class.getSimpleName();
	
	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		// Runs the base class first so the edit menu is inflated, then switches the adapter to
		// selection mode.
		final boolean result = super.onCreateActionMode(mode, menu);
		
		final EditableBoardAdapter boardAdapter = (EditableBoardAdapter) getBoardAdapter();
		boardAdapter.setEditMode(true);
		
		return result;
	}
	
	@Override
	public void onDestroyActionMode(final ActionMode mode) {
		// Runs whenever the mode finishes, including through stopEditMode, so the adapter always
		// leaves edit mode with no selection.
		final EditableBoardAdapter boardAdapter = (EditableBoardAdapter) getBoardAdapter();
		boardAdapter.setEditMode(false);
		boardAdapter.resetItemsSelection();
	}
	
	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		boolean handled = true;
		final EditableBoardAdapter boardAdapter = (EditableBoardAdapter) getBoardAdapter();
		// With no adapter, the item goes to the base class, which reports it as unhandled.
		if (boardAdapter == null) {
			handled = super.onActionItemClicked(mode, item);
		} else if (item.getItemId() == R.id.menu_board_add_album) {
			
			MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent("board_albums_click");
			// An empty selection gets an alert instead of the dialog, and the same check guards
			// delete and share.
			if (!boardAdapter.hasSelectedItems()) {
				UiUtils.presentDialog(getSherlockActivity(), R.string.minor_error_alert_title,
						R.string.no_items_selected, R.string.login_alert_continue);
			} else {
				showAddAlbumDialog();
			}
		} else if (item.getItemId() == R.id.menu_board_delete) {
			MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent("board_delete_click");
			if (!boardAdapter.hasSelectedItems()) {
				UiUtils.presentDialog(getSherlockActivity(), R.string.minor_error_alert_title,
						R.string.no_items_selected, R.string.login_alert_continue);
			} else {
				showDeleteDialog();
			}
		} else if (item.getItemId() == R.id.menu_board_share) {
			if (!boardAdapter.hasSelectedItems()) {
				UiUtils.presentDialog(getSherlockActivity(), R.string.minor_error_alert_title,
						R.string.no_items_selected, R.string.login_alert_continue);
			} else {
				showShareDialog();
			}
		} else {
			// Items that are not edit actions return false so the action mode is not told they
			// were handled.
			handled = false;
		}
		return handled;
	}
	
	/**
	 * If user select Items and selects an Album button in edit mode,
	 * this dialog will appears.
	 * If old fragment already exist, it will be replaced by a new one.
	 */
	void showAddAlbumDialog() {
		// Any dialog still registered under the same tag is removed in the same transaction.
		// Together with the back stack entry, this means only one album dialog is shown at a time.
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		final Fragment prev = getFragmentManager().findFragmentByTag(ALBUM_FRAGMENT_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		final AlbumAddDialogFragment newFragment = AlbumAddDialogFragment.newInstance(
			((EditableBoardAdapter)getBoardAdapter()).getSelectedLocalDbIds().size());
		newFragment.setResultReceiver(this);
		newFragment.show(ft, ALBUM_FRAGMENT_TAG);
	}
	
	/**
	 * If user selects delete button responding UI, confirmation dialog
	 * will appear.
	 * @see #showAddAlbumDialog()
	 */
	void showDeleteDialog() {
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		final Fragment prev = getFragmentManager().findFragmentByTag(DELETE_FRAGMENT_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		
		final List<Long> selectedItems = ((EditableBoardAdapter)getBoardAdapter()).getSelectedLocalDbIds();
		// The dialog gets the first selected id and the total count. With an empty selection it is
		// never shown, though the transaction was already begun.
		if (selectedItems.size() > 0) {
			final DeleteDialogFragment newFragment = DeleteDialogFragment.newInstance(
					selectedItems.get(0), selectedItems.size());
			newFragment.setResultReceiver(this);
			newFragment.show(ft, DELETE_FRAGMENT_TAG);
		}
	}
	
	/**
	 * If user press Share button from responding UI,
	 * it will rise this code.
	 */
	void showShareDialog() {
		MixpanelProvider.getAndroid().trackEvent("share_click");
		final List<Long> selectedLocalDbIds = ((EditableBoardAdapter)getBoardAdapter()).getSelectedLocalDbIds();
		// The selected items are shared as a label, and the rest of the flow runs in
		// shareReceiver.
		BriveLinCore.shareItemsAsLabel(selectedLocalDbIds, shareReceiver());
	}
	
	@Override
	public void performAlbumsAddAction(final List<Long> selectedLabelIds) {
		final List<Long> selectedItemsIds = ((EditableBoardAdapter)getBoardAdapter()).getSelectedLocalDbIds();
		final AlbumItemsAddCoreResponseReceiver responseReceiver = new AlbumItemsAddCoreResponseReceiver(
				getActivity(), selectedItemsIds.size(), selectedLabelIds.size())
		{
			@Override
			public void onSuccessExtensionOnGuiThread(final BriveLinCore.CoreResult result) {
				super.onSuccessExtensionOnGuiThread(result);
				// Edit mode ends only after a successful add; on failure the selection stays open
				// so the user can retry.
				stopEditMode();
			};
		};
		BriveLinCore.addLabelsToItems(selectedLabelIds, selectedItemsIds, 
				responseReceiver);
	}
	
	@Override
	public void performDeleteItemsAction() {
		final List<Long> selectedItemsIds = ((EditableBoardAdapter) getBoardAdapter())
				.getSelectedLocalDbIds();
		final DeleteItemsCoreResponseReceiver responseReceiver = new DeleteItemsCoreResponseReceiver(
			getActivity(), selectedItemsIds.size(), false)
		{
			@Override
			public void onSuccessExtensionOnGuiThread(final BriveLinCore.CoreResult result) {
				super.onSuccessExtensionOnGuiThread(result);
				stopEditMode();
			};
		};
		
		// The selection count goes to the receiver, and edit mode closes only when the delete
		// succeeds.
		BriveLinCore.deleteItems(selectedItemsIds, null, responseReceiver);
	}
	
	private ShareCoreResponseReceiver shareReceiver() {
		return new ShareCoreResponseReceiver(getActivity()) {
			public void onSuccessExtensionOnGuiThread(final BriveLinCore.CoreResult result) {
				// Only a Label result continues to the share intent; any other result leaves edit
				// mode open.
				if (result instanceof Label) {
					super.onSuccessExtensionOnGuiThread(result);
					UiUtils.showDefaultShareIntent(getActivity(), (Label) result,
							new CoreResponseReceiver(getActivity())
						{
							@Override
							public void onSuccessExtensionOnGuiThread(final BriveLinCore.CoreResult result) {
								// Edit mode closes once sharing succeeds; the empty failure
								// handler below leaves the selection untouched.
								stopEditMode();
							}
							
							@Override
							public void onFailureExtensionOnGuiThread(final Throwable throwable) {
							}
						});
				}
			}
		};
	}
}
