/*
 * Shows the user's albums in a grid backed by AlbumAdapter, with a search box that filters it, an
 * action-bar spinner that picks the sort order, and an edit action mode for choosing albums to
 * delete or share. A tap opens AlbumsBoardActivity for that album, or toggles its selection while
 * edit mode is on; a long press starts edit mode. One ContentObserver, registered in onCreate and
 * removed in onDestroy, asks the adapter to reload, while onResume and onPause switch the
 * adapter's own DB listeners on and off. Deletion goes through DeleteAlbumsDialogFragment with
 * this fragment as its result receiver, and sharing goes through BriveLinCore.shareLabels.
 */
package com.brivelin.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.brivelin.alert.AlertAwareFragment;
import com.brivelin.core.CoreResponseReceiver;
import com.brivelin.core.DeleteLabelsCoreResponseReceiver;
import com.brivelin.core.BriveLinCore;
import com.brivelin.core.ShareCoreResponseReceiver;
import com.brivelin.db.DBManager;
import com.brivelin.db.model.AlbumResultList;
import com.brivelin.lib.R;
import com.brivelin.model.Label;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.adapter.AlbumAdapter;
import com.brivelin.ui.adapter.NavAdapter;
import com.brivelin.ui.widget.ActionBarFragment;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.List;

public class AlbumsFragment extends AlertAwareFragment implements DeleteAlbumsDialogFragment.DeleteAlbumsDialogResultReceiver, ActionBarFragment{

    static final int DELETE_FRAGMENT = 1;

    private AlbumAdapter oAlbumsAdapter;
    /**
     * Set by startActionMode; only the share completion callback sets it back to null.
     */
    private ActionMode mActionMode = null;

    private GridView oAlbumsGridView;
    /**
     * Built once in onCreateView and reused by prepareActionBar, which builds one only while this
     * is still null.
     */
    private View actionBarView;

    /**
     * Kept from onCreate so onDestroy unregisters the observer on the same resolver.
     */
    private ContentResolver resolver;

    @Override
    protected int getTopBarAlertLayoutContainer() {
        return R.id.top_alert_layout;
    }

    @Override
    protected int getBottomBarAlertLayoutContainer() {
        return R.id.bottom_alert_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resolver = getSherlockActivity().getContentResolver();
        // The same observer watches both label and item update URIs, including descendants, so a
        // change to either reloads the album list.
        resolver.registerContentObserver(BriveLinContract.Labels.CONTENT_URI_UPDATE, true, labelsContentObserver);
        resolver.registerContentObserver(BriveLinContract.Items.CONTENT_URI_UPDATE, true, labelsContentObserver);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);

        final SherlockFragmentActivity sherlockActivity = (SherlockFragmentActivity) getSherlockActivity();
        final View mRootView = inflater.inflate(R.layout.fragment_albums, null);
        oAlbumsGridView = (GridView) mRootView.findViewById(R.id.albums_gridview);

        oAlbumsAdapter = new AlbumAdapter(sherlockActivity.getApplicationContext());
        oAlbumsGridView.setAdapter(oAlbumsAdapter);
        // The grid shows this layout instead whenever the adapter reports no items.
        oAlbumsGridView.setEmptyView((RelativeLayout) mRootView.findViewById(R.id.albums_empty));

        oAlbumsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                AlbumAdapter albums = ((AlbumAdapter) adapterView.getAdapter());
                // Negative ids are ignored, so such a cell neither opens nor toggles anything.
                if (id >= 0) {
                    if (!albums.isbEditEnabled()) {

                        MixpanelProvider.getAndroid(sherlockActivity).trackEvent("albums_album_click");
                        Intent intent = new Intent(getActivity(), AlbumsBoardActivity.class);
                        intent.putExtra("extra_external_id", id);
                        intent.putExtra("extra_name", ((Label) albums.getItem(position)).label);
                        startActivity(intent);
                        sherlockActivity.overridePendingTransition(R.anim.slide_in_from_right,
                                R.anim.slide_out_to_left);
                    } else {
                        MixpanelProvider.getAndroid(sherlockActivity).trackEvent("albums_album_selected");
                        albums.switchSelection(position);
                        // Only a mode started by long press closes itself when the last album is
                        // deselected; a mode started from the edit menu item stays open with
                        // nothing selected.
                        if(albums.isActionModeStartedFromLongClick() && albums.getSelectedItemsIds().size() == 0) {
                            stopActionMode();                       
                        }
                    }
                }
            }
        });

        oAlbumsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Outside edit mode the long press starts the mode and selects the pressed album,
                // and returning true consumes the event so no click follows; inside edit mode it
                // returns false and the press goes on to normal click handling.
                boolean bRet = true;
                if (!oAlbumsAdapter.isbEditEnabled()) {
                    startActionMode(true);
                    oAlbumsAdapter.switchSelection(position);
                }else{
                    bRet = false;
                }
                return bRet;
            }
        });

        // Pauses image loading both while the grid scrolls and while it flings.
        oAlbumsGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        EditText oSearch = (EditText) mRootView.findViewById(R.id.albums_search_edittext);
        oSearch.addTextChangedListener(filterTextWatcher);

        // prepareCustomHeaderSpinner reads the adapter's order titles, so it must run after
        // oAlbumsAdapter is set above.
        actionBarView = prepareCustomHeaderSpinner();

        return mRootView;
    }

    @Override
    public void prepareActionBar() {
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        if (actionBarView == null) {
            actionBarView = prepareCustomHeaderSpinner();
        }
        actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(Gravity.CENTER));
    }

    /**
     * Inflates the action-bar header with a spinner whose entries are the adapter's order titles
     * and whose header label is the albums string; picking entry n sets order n and re-sorts the
     * grid at once.
     */
    protected View prepareCustomHeaderSpinner() {

        SherlockFragmentActivity sherlockFragmentActivity = getSherlockActivity();
        View mMenuCustomNav = LayoutInflater.from(sherlockFragmentActivity).inflate(R.layout.actionbar_board, null);
        ArrayAdapter<CharSequence> list = new NavAdapter(sherlockFragmentActivity,
                R.layout.spinner_dropdown_item_header, oAlbumsAdapter.getOrderTitles(), getString(R.string.albums));
        list.setDropDownViewResource(R.layout.spinner_dropdown_item);
        IcsSpinner spinner = (IcsSpinner) mMenuCustomNav.findViewById(R.id.spinner);
        spinner.setAdapter(list);
        spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

            public void onItemSelected(IcsAdapterView<?> adapterview, View view, int position, long id) {
                oAlbumsAdapter.setOrder(position);
                oAlbumsAdapter.sort();
            }

            public void onNothingSelected(IcsAdapterView<?> adapterview) {

            }
        });

        return mMenuCustomNav;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The edit menu is added only when the host is an ActionActivity.
        if (ActionActivity.class.isInstance(getActivity())) {
            inflater.inflate(R.menu.menu_board, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean bRet = false;
        // Home is consumed here with no action; any item neither home nor edit falls through to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            bRet = true;
        } else if (item.getItemId() == R.id.menu_board_edit) {
            MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent("albums_edit_click");
            startActionMode(false);
            bRet = true;
        }

        if (!bRet) {
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

    /**
     * Records how the mode began, since the tap handler uses it to decide whether an empty
     * selection ends the mode.
     */
    public void startActionMode(boolean isLongClick) {      
        mActionMode = getSherlockActivity().startActionMode(new EditActionModeCallback());
        oAlbumsAdapter.setEditMode(true);
        oAlbumsAdapter.setActionModeStartedFromLongClick(isLongClick);
    }
    
    public void stopActionMode() {   
        if (mActionMode != null) {
            // finish() leads to onDestroyActionMode, which turns the adapter's edit mode off.
            mActionMode.finish();
            oAlbumsAdapter.setActionModeStartedFromLongClick(false);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // The adapter exists only after onCreateView, hence the null checks here and in onPause.
        if (oAlbumsAdapter != null)
            oAlbumsAdapter.initDBListeners();
    }

    @Override
    public void onPause() {

        super.onPause();
        if (oAlbumsAdapter != null)
            oAlbumsAdapter.removeDBListeners();
    }

    @Override
    public void onDestroy() {
        stopActionMode();
        if (getSherlockActivity() != null) {
           // One unregister call removes the observer from both URIs it was registered on.
           resolver.unregisterContentObserver(labelsContentObserver);
        }
        super.onDestroy();
    }

    /**
     * Replaces any earlier dialog tagged delete_album and picks a cover item for it. The loop
     * walks the cached albums and overwrites coverID for every selected one, so the last selected
     * album in cache order wins: with cache A (newest 11), B (newest 22) and both selected,
     * coverID is 22; with no match it stays 0.
     */
    void showDeleteDialog() {

        FragmentTransaction oFragmentTransaction = getFragmentManager().beginTransaction();
        Fragment oPrevFragment = getFragmentManager().findFragmentByTag("delete_album");
        if (oPrevFragment != null) {
            oFragmentTransaction.remove(oPrevFragment);
        }
        oFragmentTransaction.addToBackStack(null);

        long coverID = 0;
        List<Long> selectedLabels = oAlbumsAdapter.getSelectedItemsIds();
        
        AlbumResultList labels = DBManager.getInstance().getDBCache().getCachedAlbumItems();
        for(Label label : labels) {
           if (selectedLabels.contains(label.labelId)) {
               coverID = label.itemsInfo.newestItem;
           }
        }
        
        DeleteAlbumsDialogFragment oDeleteDialog = DeleteAlbumsDialogFragment.newInstance(coverID,
                selectedLabels.size());
        oDeleteDialog.setResultReceiver(this);
        oDeleteDialog.show(oFragmentTransaction, "delete_album");
    }
    
    /**
     * Shows no dialog itself; it sends the selected ids to shareLabels, and shareReceiver handles
     * the result.
     */
    void showShareDialog() {
      BriveLinCore.shareLabels(oAlbumsAdapter.getSelectedItemsIds(), shareReceiver());
    }

    /**
     * Deletes the selected albums; the receiver gets their count, and after its own success
     * handling the selection is cleared.
     */
    public void performDeleteLabelsAction() {

        CoreResponseReceiver oLabelsDeleteResponse = new DeleteLabelsCoreResponseReceiver(getActivity(),
                oAlbumsAdapter.getSelectedItemsIds().size()){
            @Override
            public void onSuccessExtensionOnGuiThread(BriveLinCore.CoreResult coreResult) {
                
                super.onSuccessExtensionOnGuiThread(coreResult);
                oAlbumsAdapter.clearSelection();
            }           
        };
        
        BriveLinCore.deleteLabels(oAlbumsAdapter.getSelectedItemsIds(), oLabelsDeleteResponse);
    }
    
    /**
     * Acts only when the result is a Label: after the base handling it opens the default share
     * intent, and once that succeeds it closes the action mode and drops the reference; failures
     * of the share intent are ignored.
     */
    private ShareCoreResponseReceiver shareReceiver() {
        return new ShareCoreResponseReceiver(getActivity()) {
            @Override
            public void onSuccessExtensionOnGuiThread(BriveLinCore.CoreResult coreResult) {
                if (coreResult instanceof Label) {
                    super.onSuccessExtensionOnGuiThread(coreResult);
                    //Opens default share intent.
                    UiUtils.showDefaultShareIntent(getActivity(), (Label) coreResult,
                            new CoreResponseReceiver(getActivity()) {

                        @Override
                        public void onSuccessExtensionOnGuiThread(BriveLinCore.CoreResult coreResult) {
                            if(mActionMode != null) {
                                mActionMode.finish();
                                mActionMode = null;
                            }
                        }

                        @Override
                        public void onFailureExtensionOnGuiThread(Throwable throwable) {
                        }
                    });
                }
            }

        };
    }

    /**
     * Inflates the edit menu once; onPrepareActionMode returns false, meaning the menu is not
     * updated.
     */
    private final class EditActionModeCallback implements ActionMode.Callback {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_album_edit, menu);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean bRet = true; 
            
                // Delete and share both need at least one selected album, else a no-items dialog
                // is shown; any other item turns edit mode off and returns false as not handled.
                if(item.getItemId() == R.id.menu_album_delete) {
                    MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent("albums_delete_click");
                    if (!oAlbumsAdapter.hasSelectedItemsIds()) {
                        UiUtils.presentDialog(getSherlockActivity(), R.string.minor_error_alert_title,
                                R.string.no_items_selected, R.string.login_alert_continue);
                    } else {
                        showDeleteDialog();
                    }
                } else if(item.getItemId() == R.id.menu_album_share) {
                    MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent("albums_share_email_click");
                    if (!oAlbumsAdapter.hasSelectedItemsIds()) {
                        UiUtils.presentDialog(getSherlockActivity(), R.string.minor_error_alert_title,
                                R.string.no_items_selected, R.string.login_alert_continue);
                    } else {
                        showShareDialog();
                    }
                } else {
                    oAlbumsAdapter.setEditMode(false);
                    bRet = false;
                }

            return bRet;
        }

       

        /**
         * Runs however the mode ends, both from the mode's close control and from finish(), so
         * edit mode never outlives it.
         */
        public void onDestroyActionMode(ActionMode mode) {
            oAlbumsAdapter.setEditMode(false);
        }

    }

    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Filters on every change with the whole current text, not just the edited span.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s != null && oAlbumsAdapter != null)
                oAlbumsAdapter.filter(s.toString());
        }

        public void afterTextChanged(Editable s) {

        }
    };
    
    /**
     * The Handler is made when the fragment is constructed, so onChange runs on that thread's
     * Looper; it reloads only while an activity is attached and the adapter exists.
     */
    private final ContentObserver labelsContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
           if(getSherlockActivity() != null && oAlbumsAdapter != null ) {
               oAlbumsAdapter.refreshData();
           }
        }
    };
    
    /**
     * Immutable menu entry whose toString gives the text, so an ArrayAdapter shows the text. icon
     * and action are unboxed from Integer, so a null for either throws NullPointerException.
     */
    public static class ItemMenu {

        public final String text;
        public final int icon;
        public final int action;

        public ItemMenu(String text, Integer icon, Integer action) {

            this.text = text;
            this.icon = icon;
            this.action = action;
        }

        @Override
        public String toString() {

            return text;
        }
    }

}
