/*
 * Shows a dialog where the user can tick existing albums, narrow them by typing, and create a new
 * album from the typed name, then hands the ticked album ids to a receiver on save. The album list
 * comes from the shared database cache. The adapter keeps the unhidden labels, narrows them by the
 * search text and tracks the selected ids. Each keystroke both filters the list and slides the add
 * button in or out: it shows only when the trimmed text matches no cached label name, ignoring
 * case. A cache listener, registered in onResume and removed in onPause, reloads the list on the
 * UI thread, and a newly created album's id joins the selection when the core call succeeds.
 */
package com.brivelin.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.brivelin.core.CoreResponseReceiver;
import com.brivelin.core.BriveLinCore;
import com.brivelin.db.DBCache;
import com.brivelin.db.DBCacheOnUpdateListener;
import com.brivelin.db.DBManager;
import com.brivelin.db.model.AlbumResultList;
import com.brivelin.lib.R;
import com.brivelin.model.Label;
import com.brivelin.ui.widget.PFButton;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.utils.Utils;
import com.brivelin.utils.imageloader.BriveLinImageLoader;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@SuppressLint("ValidFragment")
public class AlbumAddDialogFragment extends SherlockDialogFragment {
    /**
     * Bundle key for the number of items being added; newInstance writes it and onCreateView reads
     * it to choose the header wording.
     */
    private static final String ARGUMENT_SELECTED_ITEMS_COUNT = "ARGUMENT_SELECTED_ITEMS_COUNT";
    private static final String TAG = AlbumAddDialogFragment.class.getSimpleName();
    /**
     * Snapshot of the cached albums taken in onCreateView; getAlbumById reads it for item counts
     * and covers, and refreshData does not replace it.
     */
    private AlbumResultList albumItems;
    private TranslateAnimation animTranslate;
    private TranslateAnimation animTranslateRestore;
    private PFButton oAddButton;
    private AlbumAdapter oAlbumAdapter;
    private ListView oAlbumListView;
    private EditText oSearchBox;
    /**
     * Weak reference, so the dialog does not keep the receiver reachable; getResultReceiver
     * returns null once it has been collected or was never set.
     */
    private WeakReference<AlbumAddDialogResultReceiver> resultReceiver;
    /**
     * True while the add button is shown, so each slide animation starts only when the state
     * actually changes.
     */
    private boolean bShowButtonAdd = false;
    private TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimmed text; empty or all-space input takes the outer else branch and hides the
            // button.
            String str = s.toString().trim();
            if (!TextUtils.isEmpty(str)) {
                // Compares against every cached label, hidden ones included, while the list itself
                // shows only unhidden labels.
                List<Label> labels = DBManager.getInstance().getDBCache().getCachedAlbumItems();
                Iterator<Label> it = labels.iterator();
                boolean isFound = false;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Label label = it.next();
                    // Exact match ignoring case, e.g. typing "TRIPS" when "Trips" exists counts as
                    // found, so the add button slides out; "Trip" is not a match, so it slides in.
                    if (str.equalsIgnoreCase(label.label)) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    if (!AlbumAddDialogFragment.this.bShowButtonAdd) {
                        AlbumAddDialogFragment.this.oAddButton.startAnimation(AlbumAddDialogFragment.this.animTranslate);
                        AlbumAddDialogFragment.this.bShowButtonAdd = true;
                    }
                } else if (AlbumAddDialogFragment.this.bShowButtonAdd) {
                    AlbumAddDialogFragment.this.oAddButton.startAnimation(AlbumAddDialogFragment.this.animTranslateRestore);
                    AlbumAddDialogFragment.this.bShowButtonAdd = false;
                }
            } else if (AlbumAddDialogFragment.this.bShowButtonAdd) {
                AlbumAddDialogFragment.this.oAddButton.startAnimation(AlbumAddDialogFragment.this.animTranslateRestore);
                AlbumAddDialogFragment.this.bShowButtonAdd = false;
            }
            // Filtering runs on every change, whatever happened to the button.
            AlbumAddDialogFragment.this.oAlbumAdapter.filter(str);
        }
    };
    private DBCacheOnUpdateListener listener = new DBCacheOnUpdateListener() {
        @Override
        public void onUpdate() {
            // refreshAdapter posts the reload to the UI thread, so this callback does not have to
            // run there.
            AlbumAddDialogFragment.this.refreshAdapter();
        }
    };

    public interface AlbumAddDialogResultReceiver {
        void performAlbumsAddAction(List<Long> list);
    }

    /**
     * The count travels in the fragment arguments; 0 keeps the layout's own header, 1 picks the
     * singular title and anything above 1 the plural.
     */
    public static AlbumAddDialogFragment newInstance(int numberOfItemsToAdd) {
        AlbumAddDialogFragment mDialog = new AlbumAddDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_SELECTED_ITEMS_COUNT, numberOfItemsToAdd);
        mDialog.setArguments(args);
        return mDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME leaves out the standard dialog frame; the layout draws its own.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Sherlock_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.albumItems = DBManager.getInstance().getDBCache().getCachedAlbumItems();
        View mRootView = inflater.inflate(R.layout.dialogfragment_album_add, null);
        this.oAlbumListView = (ListView) mRootView.findViewById(R.id.albums_add_listview);
        this.oAlbumListView.setEmptyView(mRootView.findViewById(R.id.albums_add_empty));
        // The adapter is built before oSearchBox is assigned, so its constructor's refreshData
        // sees a null box and filters with an empty string, showing every unhidden album.
        this.oAlbumAdapter = new AlbumAdapter(getSherlockActivity());
        this.oAlbumListView.setAdapter(this.oAlbumAdapter);
        this.oSearchBox = (EditText) mRootView.findViewById(R.id.albums_search_edittext);
        this.oSearchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumAddDialogFragment.this.oSearchBox.clearFocus();
                AlbumAddDialogFragment.this.oSearchBox.requestFocus();
            }
        });
        // Strips slashes, and leading whitespace when typing at the start
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Drops every slash; a leading-space strip applies only when text is inserted at
                // position 0. Example: pasting "  a/b" into an empty box yields "ab", while typing
                // "/" mid-text yields "", so the key is discarded.
                CharSequence charSequence = source.toString().replace("/", "");
                if (dstart == 0) {
                    charSequence = charSequence.toString().replaceAll("^\\s+", "");
                }
                // Returning null tells the EditText to accept the input unchanged.
                if (charSequence.equals(source.toString())) {
                    return null;
                }
                return charSequence;
            }
        };
        this.oSearchBox.setFilters(new InputFilter[]{filter});
        this.oSearchBox.addTextChangedListener(this.filterTextWatcher);
        this.oAddButton = (PFButton) mRootView.findViewById(R.id.albums_button_add);
        this.oAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank names are ignored, so clicking the add button with only spaces does
                // nothing.
                String labelName = AlbumAddDialogFragment.this.oSearchBox.getText().toString().trim();
                if (!TextUtils.isEmpty(labelName)) {
                    MixpanelProvider.getAndroid(AlbumAddDialogFragment.this.getSherlockActivity()).trackEvent("dialog_albums_add_click");
                    AlbumAddDialogFragment.this.insertNewLabel(labelName);
                }
            }
        });
        PFButton mCancelButton = (PFButton) mRootView.findViewById(R.id.albums_add_button_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MixpanelProvider.getAndroid(AlbumAddDialogFragment.this.getSherlockActivity()).trackEvent("dialog_albums_cancel_click");
                // The keyboard is hidden before dismissing; the save path dismisses without hiding
                // it.
                AlbumAddDialogFragment.this.hideKeyboard();
                AlbumAddDialogFragment.this.dismiss();
            }
        });
        PFButton mSaveButton = (PFButton) mRootView.findViewById(R.id.albums_add_button_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MixpanelProvider.getAndroid(AlbumAddDialogFragment.this.getSherlockActivity()).trackEvent("dialog_albums_save_click");
                // If no receiver is set, or it has been collected, the selection is dropped and
                // the dialog still closes.
                AlbumAddDialogResultReceiver resultReceiver = AlbumAddDialogFragment.this.getResultReceiver();
                if (resultReceiver != null) {
                    List<Long> albumsSelected = AlbumAddDialogFragment.this.oAlbumAdapter.getAlbumsSelected();
                    resultReceiver.performAlbumsAddAction(albumsSelected);
                }
                AlbumAddDialogFragment.this.dismiss();
            }
        });
        setAnimations();
        // The add button starts hidden and is shown only when the slide-in animation starts.
        this.oAddButton.setVisibility(View.GONE);
        // Relies on the arguments set by newInstance.
        int selectedItemsCount = getArguments().getInt(ARGUMENT_SELECTED_ITEMS_COUNT);
        if (selectedItemsCount != 0) {
            PFTextView mHeader = (PFTextView) mRootView.findViewById(R.id.addalbum_header_title_textview);
            // Example: a count of 3 picks the plural text, which is then inserted into the
            // album_add_title format.
            String message = getString(selectedItemsCount > 1 ? R.string.album_add_title_several : R.string.album_add_title_one);
            mHeader.setText(String.format(getString(R.string.album_add_title), message));
        }
        Utils.setListViewHeightBasedOnChildren(this.oAlbumListView);
        return mRootView;
    }

    private void setAnimations() {
        // Slides the button in from 200 px to the right over 500 ms; it is made visible at the
        // start so the slide is seen.
        this.animTranslate = new TranslateAnimation(200.0f, 0.0f, 0.0f, 0.0f);
        this.animTranslate.setDuration(500L);
        this.animTranslate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                AlbumAddDialogFragment.this.oAddButton.setVisibility(View.VISIBLE);
            }
        });
        // Reverse slide out to 200 px; the button is set GONE only at the end so the motion stays
        // visible.
        this.animTranslateRestore = new TranslateAnimation(0.0f, 200.0f, 0.0f, 0.0f);
        this.animTranslateRestore.setDuration(500L);
        this.animTranslateRestore.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AlbumAddDialogFragment.this.oAddButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * Holds three lists: aOriginal, the unhidden cached labels; aAlbums, the part of aOriginal
     * matching the search text and shown in the list; and aAlbumsSelected, the ids ticked by
     * checkboxes, which survives filtering and refreshes.
     */
    private class AlbumAdapter extends BaseAdapter {
        private List<Label> aOriginal;
        private List<Long> aAlbumsSelected = new ArrayList();
        private List<Label> aAlbums = new ArrayList();
        private LayoutInflater mInflater;

        public AlbumAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            refreshData();
        }

        @Override
        public int getCount() {
            return this.aAlbums.size();
        }

        public List<Long> getAlbumsSelected() {
            // Returns the live list, so the save handler and the insert response read and change
            // the same selection.
            return this.aAlbumsSelected;
        }

        @Override
        public Label getItem(int position) {
            return this.aAlbums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return this.aAlbums.get(position).getId();
        }

        public void refreshData() {
            List<Label> labels = DBManager.getInstance().getDBCache().getCachedAlbumItems();
            this.aOriginal = new ArrayList(labels.size());
            for (Label label : labels) {
                if (!label.isHidden()) {
                    this.aOriginal.add(label);
                }
            }
            // Re-applies the current search text so a cache refresh keeps the user's filter.
            filter(AlbumAddDialogFragment.this.oSearchBox == null ? "" : AlbumAddDialogFragment.this.oSearchBox.getText().toString().trim());
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every call, so the checkbox state has to be restored from
            // aAlbumsSelected each time.
            View view = this.mInflater.inflate(R.layout.item_albums_listview, null);
            PFTextView title = (PFTextView) view.findViewById(R.id.album_item_title);
            final Label label = this.aAlbums.get(position);
            title.setText(label.label);
            CheckBox check = (CheckBox) view.findViewById(R.id.album_item_checkbox);
            check.setTag(Long.valueOf(label.labelId));
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The id travels in the checkbox tag; Long equality lets contains and remove
                    // work by value, toggling the id in or out.
                    Long albumId = (Long) view.getTag();
                    if (AlbumAdapter.this.aAlbumsSelected.contains(albumId)) {
                        AlbumAdapter.this.aAlbumsSelected.remove(albumId);
                    } else {
                        AlbumAdapter.this.aAlbumsSelected.add(albumId);
                    }
                }
            });
            check.setChecked(this.aAlbumsSelected.contains(Long.valueOf(label.labelId)));
            // Looks the label up in the snapshot taken when the view was built; a label missing
            // from that snapshot keeps the plain title with no count or cover.
            Label album = getAlbumById(getItemId(position));
            if (album != null) {
                int count = album.itemsInfo.itemCount;
                ImageView image = (ImageView) view.findViewById(R.id.album_item_imageview);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Example: an album named "Trips" holding 12 items shows as "Trips (12)".
                title.setText(String.valueOf(this.aAlbums.get(position).label) + " (" + count + ")");
                BriveLinImageLoader.displayImage(BriveLinImageLoader.getValidCover(album), image);
            }
            return view;
        }

        public void filter(String strSearch) {
            this.aAlbums.clear();
            // Case-insensitive substring match in the default locale, e.g. the query "ip" matches
            // "Trips"; an empty query keeps every unhidden album.
            String upperCaseQuery = strSearch.toUpperCase(Locale.getDefault());
            for (int i = 0; i < this.aOriginal.size(); i++) {
                Label album = this.aOriginal.get(i);
                String upperCaseAlbumName = album.label.toUpperCase(Locale.getDefault());
                if (!album.isHidden() && (strSearch.length() == 0 || upperCaseAlbumName.contains(upperCaseQuery))) {
                    this.aAlbums.add(album);
                }
            }
            notifyDataSetChanged();
            // The list height is recomputed after each filter, since the number of rows changes.
            Utils.setListViewHeightBasedOnChildren(AlbumAddDialogFragment.this.oAlbumListView);
        }

        private Label getAlbumById(long id_label) {
            // A null snapshot yields null, which skips the count and cover.
            if (AlbumAddDialogFragment.this.albumItems != null) {
                Iterator it = AlbumAddDialogFragment.this.albumItems.iterator();
                while (it.hasNext()) {
                    Label item = (Label) it.next();
                    if (id_label == item.getId()) {
                        return item;
                    }
                }
                return null;
            }
            return null;
        }
    }

    private void hideKeyboard() {
        // Uses the search box's window token, since that is the view the keyboard was opened for.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.oSearchBox.getWindowToken(), 0);
    }

    private void insertNewLabel(String labelName) {
        // The core call reports back through the receiver; clearing the box right away fires the
        // text watcher with empty text, which hides the add button and shows the full list again.
        BriveLinCore.insertNewLabel(labelName, oAddLabelCoreResponse());
        this.oSearchBox.setText("");
        hideKeyboard();
    }

    public CoreResponseReceiver oAddLabelCoreResponse() {
        return new CoreResponseReceiver(getActivity()) {
            @Override
            public void onSuccessExtensionOnGuiThread(BriveLinCore.CoreResult result) {
                // Only Label results count; the new album's id is added to the selection, so it
                // appears ticked once the list is redrawn.
                if ((result instanceof Label) && AlbumAddDialogFragment.this.oAlbumAdapter != null) {
                    List<Long> albumsSelected = AlbumAddDialogFragment.this.oAlbumAdapter.getAlbumsSelected();
                    if (albumsSelected != null && result != null) {
                        albumsSelected.add(Long.valueOf(((Label) result).labelId));
                    }
                }
            }

            @Override
            public void onFailureExtensionOnGuiThread(Throwable error) {
                // Any failure shows a generic error dialog.
                UiUtils.presentDialog(AlbumAddDialogFragment.this.getActivity(), R.string.login_alert_title_error, R.string.operation_unexpected_error, R.string.login_alert_continue);
            }
        };
    }

    public void refreshAdapter() {
        // A null activity means the fragment is detached, so the reload is skipped.
        Activity mActivity = getSherlockActivity();
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlbumAddDialogFragment.this.oAlbumAdapter.refreshData();
                    Utils.setListViewHeightBasedOnChildren(AlbumAddDialogFragment.this.oAlbumListView);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the cache listener that onResume registers, so updates stop reaching a paused
        // dialog, and stops pending image loads.
        DBManager.getInstance().getDBCache().removeUpdateListener(DBCache.CacheType.ALBUMS, this.listener);
        BriveLinImageLoader.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        DBManager.getInstance().getDBCache().addUpdateListener(DBCache.CacheType.ALBUMS, this.listener);
    }

    public void setResultReceiver(AlbumAddDialogResultReceiver receiver) {
        this.resultReceiver = new WeakReference<>(receiver);
    }

    public AlbumAddDialogResultReceiver getResultReceiver() {
        if (this.resultReceiver != null) {
            return this.resultReceiver.get();
        }
        return null;
    }
}
