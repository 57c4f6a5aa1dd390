/*
 * BoardAdapter shows a board as a list of month sections, each a CacheBoardItem that
 * onUpdateSelectedYearItems loads from DBCache for the target board and year. For every section it
 * keeps one CellAdapter, keyed by encoded date, that fills the section's PFGridView with photo
 * thumbnails. updateHeaderView binds a section row: it picks between a loading spinner and a "show
 * more" button by comparing photo counts, and attaches the section's CellAdapter with a
 * CellDataSetObserver that asks the fast scroller to re-measure that section. getViewHeight
 * measures a dummy cell once into static constants, which resetCachedDimentions invalidates, and
 * then adds each section's computed grid height. A single set of local DB ids holds the selection
 * for every cell, and CellAdapter changes it in edit mode.
 */
package com.brivelin.ui.board.widget;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBCache;
import com.brivelin.db.DBManager;
import com.brivelin.db.model.BoardType;
import com.brivelin.lib.R;
import com.brivelin.model.BoardSection;
import com.brivelin.model.CacheBoardItem;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.PhotoViewActivity;
import com.brivelin.ui.board.EditableBoardFragment;
import com.brivelin.ui.widget.PFGridView;
import com.brivelin.utils.imageloader.BriveLinImageLoader;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BoardAdapter extends AbstractBoardAdapter {

    private static final String TAG = BoardAdapter.class.getSimpleName();

    /**
     * Height of a section cell without its grid content. It is static, so every BoardAdapter
     * instance shares it, and -1 means it must be measured again on the next getViewHeight call.
     */
    private static int constantViewHeight;
    /**
     * Measured height of the "show more" button plus its top and bottom margins, subtracted from
     * the constant height for sections that show no button.
     */
    private static int constantShowMoreHeight = 0;
    /**
     * Grid padding, column width and minimum item height taken from the dummy cell, so
     * PFGridView.calculateGridHeight can size a grid without inflating one.
     */
    private static Rect defaultGridPadding = new Rect();
    private static int defaultGridColumnWidth = 0;
    private static int defaultGridMinItemHeight = 0;

    /**
     * Chunk size passed to DBCache each time the "show more" button asks for more photos of a
     * section.
     */
    private static final int DEFAULT_PHOTO_CHUNK_RAISE_VALUE = 60;
    /**
     * Passed as the duration argument to Toast.makeText in selectPhoto.
     */
    private static final int TOAST_DURATION_MILLIS = 5000;
    /**
     * Window after an item's upload time during which the fully-synced icon stays visible.
     */
    private static final int FULLY_SYNCED_ICON_DURATION_MILLIS = 2000;

    /**
     * Request code for starting PhotoViewActivity, so the result is routed back to the fragment.
     */
    private static final int PHOTO_VIEW_REQUEST = 241;

    /**
     * Starts as an empty array rather than null, so getCount returns 0 and the index checks hold
     * before the first load.
     */
    private CacheBoardItem[] cacheBoardItems = new CacheBoardItem[0];

    /**
     * One CellAdapter per section, keyed by CacheBoardItem.getDateEncoded(); rebuilt by
     * updateAdaptersArray.
     */
    private SparseArrayCompat<CellAdapter> adapters = new SparseArrayCompat<>();

    /**
     * Maps each cell adapter to its observer and a flag saying whether that observer is currently
     * registered. The flag lets attachListeners and detachListeners toggle observers without
     * registering one twice.
     */
    private final HashMap<ListAdapter, Pair<Boolean, CellDataSetObserver>> registeredCellObservers =
            new HashMap<>();

    /**
     * Content URI string passed to PhotoViewActivity as extra_image_uri; chosen once in the
     * constructor from the board type.
     */
    private String photoViewContentUri;
    /**
     * Held weakly so the adapter does not keep the fragment alive; each use checks get() for null.
     */
    private WeakReference<EditableBoardFragment> boardFragment;
    /**
     * Local DB ids of selected photos, shared by all section grids.
     */
    private HashSet<Long> selectedLocalDbIds = new HashSet<>();

    //////////////////////////////////////////
    // Selection stuff
    //////////////////////////////////////////
    @Override
    public List<Long> getSelectedLocalDbIds() {
        // Returns a new list, so callers can change it without touching the selection; its order
        // follows HashSet iteration, not the order of selection.
        ArrayList<Long> selectedCollection = new ArrayList<Long>(selectedLocalDbIds.size());
        selectedCollection.addAll(selectedLocalDbIds);
        return selectedCollection;
    }

    @Override
    public boolean hasSelectedLocalDbId(Long id) {
        return selectedLocalDbIds.contains(id);
    }

    @Override
    public boolean addSelectedLocalDbId(Long id) {
        // Returns false when the id is already selected; selectPhoto relies on this to toggle a
        // photo.
        return selectedLocalDbIds.add(id);
    }

    @Override
    public boolean removeSelectedLocalDbId(Long id) {
        // Returns true only if the id was selected before the call.
        return selectedLocalDbIds.remove(id);
    }

    @Override
    public final void resetItemsSelection() {
        selectedLocalDbIds.clear();
        // Redraws all rows so every check background loses its selected state.
        notifyDataSetChanged();
    }

    @Override
    public final boolean hasSelectedItems() {
        return selectedLocalDbIds.size() != 0;
    }

    /**
     * CTOR
     *
     * @param boardFragment           fragment hosting the board
     * @param boardFragmentInstanceId id passed on to {@link AbstractBoardAdapter}
     * @param targetBoard             Board to show
     */
    public BoardAdapter(EditableBoardFragment boardFragment, long boardFragmentInstanceId,
                        BoardType targetBoard) {

        // The fragment must be attached to an activity here, since its activity is dereferenced to
        // get the application context.
        super(boardFragment.getActivity().getApplicationContext(), boardFragmentInstanceId,
                targetBoard);
        this.boardFragment = new WeakReference<>(boardFragment);
        // The second element of the target board pair is the board id, used to build source and
        // label URIs.
        String targetBoardId = getTargetBoard().second;
        // Sources and albums open the photo view on their own item URIs; every other board type
        // uses the URI of all items.
        if (targetBoard == BoardType.SOURCES) {
            photoViewContentUri = String.valueOf(BriveLinContract.SourceItems.buildSourceUri
                    (targetBoardId));
        } else if (targetBoard == BoardType.ALBUMS) {
            photoViewContentUri = String.valueOf(BriveLinContract.LabelItems.buildLabelUri
                    (targetBoardId));
        } else {
            photoViewContentUri = String.valueOf(BriveLinContract.Items.CONTENT_URI);
        }
        // Sets the constant height to -1 so the first getViewHeight call measures the dummy cell.
        resetCachedDimentions();
    }

    @Override
    protected boolean isValidYear() {
        // You shall always pass this check if you are not in the timeline board
        return BoardType.TIMELINE != getTargetBoard().first || super.isValidYear();
    }

    @Override
    public void attachListeners() {
        super.attachListeners();
        // Registers again each cell observer whose flag says it is unregistered, then stores the
        // flag as true. Replacing the value of an existing key does not structurally change the
        // HashMap, so iterating keySet while calling put is allowed.
        for (ListAdapter adapter : registeredCellObservers.keySet()) {
            try {
                Pair<Boolean, CellDataSetObserver> observer = registeredCellObservers.get(adapter);
                if (!observer.first) {
                    adapter.registerDataSetObserver(observer.second);
                    registeredCellObservers.put(adapter, new Pair<Boolean, CellDataSetObserver>
                            (true, observer.second));
                }
            } catch (IllegalStateException e) {
                // If the adapter already holds this observer, the exception is only logged and the
                // flag keeps its old value.
                Log.e(TAG, "DataSetObserver was already registered");
            }
        }
    }

    @Override
    public void detachListeners() {
        super.detachListeners();
        // Mirrors attachListeners: unregisters each observer flagged as registered and stores the
        // flag as false.
        for (ListAdapter adapter : registeredCellObservers.keySet()) {
            try {
                Pair<Boolean, CellDataSetObserver> observer = registeredCellObservers.get(adapter);
                if (observer.first) {
                    adapter.unregisterDataSetObserver(observer.second);
                    registeredCellObservers.put(adapter, new Pair<Boolean, CellDataSetObserver>
                            (false, observer.second));
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "DataSetObserver was already unregistered");
            }
        }
    }

    // ----------------------------------------------------------
    // * BASE METHODS *
    // ----------------------------------------------------------
    @Override
    public final int getCount() {
        return cacheBoardItems.length;
    }

    @Override
    public int getPositionForSection(int section) {
        // Sections map one-to-one onto list positions, so a valid index is returned unchanged and
        // an out-of-range one gives -1.
        return !hasItemAtPosition(section) ? -1 : section;
    }

    @Override
    public int getSectionForPosition(int position) {
        return !hasItemAtPosition(position) ? -1 : position;
    }

    @Override
    public Object[] getSections() {
        // Returns the backing array itself, whose entries serve as the section objects.
        return cacheBoardItems;
    }

    @Override
    public final CacheBoardItem getItem(int position) {
        // Returns null for any position outside the current section array.
        return hasItemAtPosition(position) ? cacheBoardItems[position] : null;
    }

    @Override
    protected int getShownPhotoNumber(int position) {
        // The position must be valid and its section must have an adapter; updateAdaptersArray
        // creates one for every non-null section.
        CacheBoardItem item = getItem(position);
        CellAdapter adapter = adapters.get(item.getDateEncoded());
        return adapter.getCount();
    }

    @Override
    protected int getTotalPhotoNumber(int position) {
        return getItem(position).getTotalPhotos();
    }

    // ----------------------------------------------------------
    // * VIEW MANAGEMENT *
    // ----------------------------------------------------------

    /**
     * Inits the view for the given position.
     *
     * @param pos
     * @param v
     * @param parent
     */
    protected void initNewHeaderView(int pos, View v, ViewGroup parent) {
        // Out-of-range positions get no holder tags, so updateHeaderView must only be called for
        // valid positions.
        if (hasItemAtPosition(pos)) {
            View headerLayout = v.findViewById(R.id.header_board_layout);
            PFGridView gridView = (PFGridView) v.findViewById(R.id.board_cellview);
            Button showMoreButton = (Button) v.findViewById(R.id.board_cellview_showmore);
            ProgressBar ladingSpinner = (ProgressBar) v.findViewById(R.id.board_cellview_loading);
            PFGridViewCellHolder holder = new PFGridViewCellHolder(gridView, headerLayout,
                    showMoreButton, ladingSpinner);
            // The cell holder goes on the root view and the header holder on the header layout;
            // updateHeaderView reads the root tag back.
            v.setTag(holder);
            HeaderViewHolder headerViewHolder = new HeaderViewHolder((TextView) headerLayout
                    .findViewById(R.id.header_board_text), (TextView) headerLayout.findViewById(R
                    .id.header_board_photos));
            headerLayout.setTag(headerViewHolder);
        }
    }

    /**
     * Empty: header alpha is not changed on this board
     *
     * @param alpha
     */
    @Override
    protected void updateHeaderAlpha(int alpha) {
    }

    @Override
    protected int getBoardCellResource() {
        return R.layout.item_board_cell;
    }

    @Override
    protected void updateHeaderView(int pos, View v, ViewGroup parent) {
        // The holder was stored on this view by initNewHeaderView.
        PFGridViewCellHolder holder = (PFGridViewCellHolder) v.getTag();

        CacheBoardItem item = getItem(pos);
        int dateEncoded = item.getDateEncoded();
        int actualItemsCount = item.getActualPhotoCounter();
        // The number of items the cache intends to hold for this section, compared below with what
        // is loaded and what exists.
        int maxItemsCount = DBManager.getInstance().getDBCache().getMaxItemsCount(getTargetBoard
                ().first, dateEncoded);
        // Three cases follow. With 20 loaded, 40 allowed and 100 total, more rows are on their
        // way, so the spinner shows and the button hides. With 40 loaded, 40 allowed and 100
        // total, the cache has reached its limit but photos remain, so the button shows. With 100
        // loaded, 120 allowed and 100 total, the first test fails on the total and the second
        // fails too, so both are hidden.
        int sectionTotalPhotos = item.getTotalPhotos();

        // Check first and second criteria in order to understand if the user has to do something or
        // not
        if (actualItemsCount < maxItemsCount && actualItemsCount < sectionTotalPhotos) {
            // We are expecting to get section.maxItems number of elements or sectionTotalPhotos
            holder.loadingIndicator.setVisibility(View.VISIBLE);

            // "Show more" button is hidden
            holder.showMoreButton.setVisibility(View.GONE);
        } else if (maxItemsCount < sectionTotalPhotos) {
            // The DB does not have more element
            holder.loadingIndicator.setVisibility(View.GONE);

            // "Show more" button is shown
            setupShowMoreButton(item, holder);
        } else {
            holder.loadingIndicator.setVisibility(View.GONE);

            // "Show more" button is hidden
            holder.showMoreButton.setVisibility(View.GONE);
        }


        // CONTENT
        CellAdapter cellAdapter = adapters.get(dateEncoded);
        // Row views are recycled and each observer stores the position it was bound at, so the
        // adapter's previous observer is removed before a new one is registered for the current
        // position.
        Pair<Boolean, CellDataSetObserver> observer = registeredCellObservers.get(cellAdapter);
        if (observer != null && observer.first) {
            cellAdapter.unregisterDataSetObserver(observer.second);
        }
        CellDataSetObserver cellObserver = new CellDataSetObserver(pos);
        // The map keeps exactly one observer per adapter, flagged as registered so detachListeners
        // can remove it later.
        cellAdapter.registerDataSetObserver(cellObserver);
        registeredCellObservers.put(cellAdapter, new Pair<Boolean, CellDataSetObserver>(true,
                cellObserver));
        holder.contentLayout.setAdapter(cellAdapter);
    }

    /**
     * Return height of passed position
     *
     * @param position:   Position to calculate height
     * @param columnWith: Width to fit into
     * @return height of the section view, 0 if it can't be measured
     */
    @Override
    public int getViewHeight(int position, int columnWith) {

        // A width of zero means nothing can be measured yet, so 0 is returned.
        if (columnWith == 0) {
            return 0;
        }

        final CacheBoardItem item = getItem(position);
        // Out-of-range positions have no section and measure 0.
        if (item == null) {
            return 0;
        }

        int viewHeight = 0;
        CellAdapter adapter = adapters.get(item.getDateEncoded());
        // The dummy cell is inflated and measured only while the constant is -1; later calls reuse
        // the static results.
        if (shouldCalculateCachedDimentions()) {
            // Resets the -1 marker to 0 before heights are added to it.
            constantViewHeight = 0;

            // Calculate height now
            final long startMeasureEntriesTime = SystemClock.currentThreadTimeMillis();

            // 1 - Create dummy view
            final LinearLayout view = (LinearLayout) getLayoutInflater()
                    .inflate(getBoardCellResource(), null);
            // The width is limited to the column width and the height is unspecified, so the cell
            // takes its natural height.
            view.measure(View.MeasureSpec.makeMeasureSpec(columnWith, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));

            // 2 - First measure the button's height, with margins
            View showMoreView = view.findViewById(R.id.board_cellview_showmore);
            // The button's margins come from its RelativeLayout params and are added so the
            // subtraction later removes its full footprint.
            constantShowMoreHeight = showMoreView.getMeasuredHeight();

            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) showMoreView.getLayoutParams();
            if (layoutParams != null) {
                constantShowMoreHeight += layoutParams.topMargin;
                constantShowMoreHeight += layoutParams.bottomMargin;
            }

            constantViewHeight += view.getMeasuredHeight();

            // 3 - subtract height of the grid
            for (int i = 0, count = view.getChildCount(); i < count; i++) {
                // Only direct children are scanned, and only the first PFGridView among them is
                // used. Its own height is subtracted so the constant covers just the header,
                // button and spacing. If no child is a PFGridView, the grid metrics keep their
                // earlier values.
                View v = view.getChildAt(i);
                if (v instanceof PFGridView) {
                    PFGridView boardGrid = (PFGridView) v;
                    constantViewHeight -= boardGrid.getGridTotalHeight();

                    //4 - Invalidate grid metrics
                    defaultGridPadding = new Rect(
                            boardGrid.getPaddingLeft(),
                            boardGrid.getPaddingTop(),
                            boardGrid.getPaddingRight(),
                            boardGrid.getPaddingBottom());
                    // Column width is derived from the width passed in, so it follows the
                    // available width at the time of measuring.
                    defaultGridColumnWidth = boardGrid.getColumnWidth(columnWith);
                    defaultGridMinItemHeight = boardGrid.getMinItemHeight();

                    break;
                }
            }

            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.v(TAG, "Measured constant part of height " + constantViewHeight + ". Took " +
                        (SystemClock.currentThreadTimeMillis() - startMeasureEntriesTime) + " ms");
            }
        }

        // Copied so the per-section button adjustment does not change the shared constant.
        int adaptedConstantViewHeight = constantViewHeight;

        // Subtract if needed show more button height
        if (item.getTotalPhotos() <= item.getActualPhotoCounter()) {
            // Once every photo of the section is loaded no button is needed. For example, a
            // constant of 300 and a button of 48 leave 252 for a section with 12 of 12 photos,
            // before the grid height is added.
            adaptedConstantViewHeight -= constantShowMoreHeight;
        }

        final long startGridHeightTime = SystemClock.currentThreadTimeMillis();

        // Grid height is computed from the section adapter's items and the cached metrics instead
        // of from a laid-out view.
        int gridHeight = PFGridView.calculateGridHeight(adapter, defaultGridPadding,
                defaultGridColumnWidth, defaultGridMinItemHeight);
        viewHeight = adaptedConstantViewHeight + gridHeight;

        if (BriveLinConfig.BACKEND.isVerboseLogging()) {
            Log.v(TAG, "Measured the total height " + viewHeight + ". Took " +
                    (SystemClock.currentThreadTimeMillis() - startGridHeightTime) + " ms");
        }
        return viewHeight;
    }


    /**
     * @return true if the cached constant dimensions have to be measured again
     */
    public boolean shouldCalculateCachedDimentions() {
        // -1 is the marker set by resetCachedDimentions; any other value is a measured result.
        return constantViewHeight == -1;
    }

    /**
     * Asks AbstractBoardAdapter to recalculate quicklook grid helper attributes used by
     * {@link AbstractBoardAdapter#getViewHeight} method
     */
    @Override
    public void resetCachedDimentions() {
        constantViewHeight = -1;
    }

    /**
     * A scroll has occurred on a internal widget
     *
     * @param state Notification of state change.
     */
    @Override
    public void notifyChildScrollChanged(int state) {
        // Only logs the state and does nothing else.
        if (BriveLinConfig.BACKEND.isVerboseLogging()) {
            Log.d(TAG, "notifyChildScrollChanged; state =" + state);
        }
    }

    /**
     * Initializes 'Show more' button for given section
     *
     * @param boardSection
     * @param holder
     */
    protected void setupShowMoreButton(CacheBoardItem boardSection, PFGridViewCellHolder holder) {
        // A new listener is attached on every bind, so the button always acts on the section and
        // holder currently shown.
        MoreButtonClickListener clickListener = new MoreButtonClickListener(boardSection, holder);
        holder.showMoreButton.setOnClickListener(clickListener);

        // The month's full name and the year are joined with a space and formatted into the
        // timeline_showmore_title string.
        String title = boardSection.getMonthFullName() + " " + String.valueOf(boardSection.getYear
                ());

        final Context context = getContext();
        // Without a context the button text cannot be resolved, so the button is hidden.
        if (context != null) {
            String actionText = context.getString(R.string.timeline_showmore_title, title);
            holder.showMoreButton.setVisibility(View.VISIBLE);
            holder.showMoreButton.setText(actionText);
        } else {
            holder.showMoreButton.setVisibility(View.GONE);
        }
    }

    // ----------------------------------------------------------
    // * SECTION LAYOUT *
    // ----------------------------------------------------------
    @Override
    protected CharSequence getSectionHeaderText(int pos) {
        // Stays empty when the position has no section.
        CharSequence headerTitle = "";

        final BoardSection item = getItem(pos);
        if (item != null) {
            headerTitle = item.getMonthName() + " " + item.getYear();
        }

        return headerTitle;
    }

    /**
     * Rebuilds the content adapters for the current sections, reusing existing ones by date
     */
    private void updateAdaptersArray() {
        // Sized to the section count, since each non-null section gets exactly one adapter.
        SparseArrayCompat<CellAdapter> newAdapters = new SparseArrayCompat<>(cacheBoardItems.length);
        for (CacheBoardItem item : cacheBoardItems) {
            // Null sections are skipped and get no adapter.
            if (item != null) {
                int dateEncoded = item.getDateEncoded();
                // Existing adapters are reused by date, so grids and observers already bound to
                // them stay valid; setCacheBoardItem notifies them of the new data.
                CellAdapter cellAdapter = adapters.get(dateEncoded);
                if (cellAdapter == null) {
                    cellAdapter = new CellAdapter(item);
                } else {
                    cellAdapter.setCacheBoardItem(item);
                }
                newAdapters.put(dateEncoded, cellAdapter);
            }
        }
        // Adapters whose dates are gone from the new sections are dropped with the old array.
        adapters.clear();
        adapters = newAdapters;
    }

    @Override
    public void onUpdateSelectedYearItems() {
        DBCache dbCache = DBManager.getInstance().getDBCache();
        int currentTimelineYear = getCurrentTimelineYear();
        Pair<BoardType, String> targetBoard = getTargetBoard();
        // The timeline board with year 0 shows no sections instead of querying the cache.
        if (BoardType.TIMELINE == targetBoard.first && currentTimelineYear == 0) {
            cacheBoardItems = new CacheBoardItem[0];
        } else {
            cacheBoardItems = dbCache.getCachedBoardItems(targetBoard.second, currentTimelineYear);
        }
        // Adapters are rebuilt first so they match cacheBoardItems before the base class call
        // runs.
        updateAdaptersArray();
        super.onUpdateSelectedYearItems();
    }

    /**
     * Holds reference to views containing actual board data
     */
    class PFGridViewCellHolder extends CellViewHolder {

        /**
         * Both views are toggled by updateHeaderView and by the "show more" click listener.
         */
        private final Button showMoreButton;
        private final ProgressBar loadingIndicator;
        final PFGridView contentLayout;

        public PFGridViewCellHolder(PFGridView contentLayout, View headerMainLayout, Button
                showMoreButton, ProgressBar loadingIndicator) {

            // The header layout goes to the base holder; the grid and the two controls are kept
            // here.
            super(headerMainLayout);
            this.contentLayout = contentLayout;
            this.showMoreButton = showMoreButton;
            this.loadingIndicator = loadingIndicator;
        }
    }

    // ----------------------------------------------------------
    // * CLICK LISTENERS *
    // ----------------------------------------------------------
    private class MoreButtonClickListener implements View.OnClickListener {

        /**
         * Section whose limit is raised when the button is clicked.
         */
        BoardSection item;
        PFGridViewCellHolder holder;

        public MoreButtonClickListener(BoardSection item, PFGridViewCellHolder holder) {
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // If a DB request was issued, the spinner shows and the button hides until new data
            // arrives; otherwise the button stays visible and the spinner hides.
            boolean showLoadingMore = requestAdditionalItemsToShow();
            if (showLoadingMore) {
                holder.loadingIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.loadingIndicator.setVisibility(View.GONE);
            }

            if (showLoadingMore) {
                holder.showMoreButton.setVisibility(View.GONE);
            } else {
                holder.showMoreButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * @return true if request to DB was done
         */
        boolean requestAdditionalItemsToShow() {
            // Asks DBCache for DEFAULT_PHOTO_CHUNK_RAISE_VALUE more photos of this section on the
            // current board type.
            boolean photoSectionRequested = DBManager.getInstance().getDBCache()
                    .requestAdditionalItemsForSection(getTargetBoard().first,
                            DEFAULT_PHOTO_CHUNK_RAISE_VALUE, item);

            return photoSectionRequested;
        }
    }

    // ----------------------------------------------------------
    // * CONTENT ADAPTER *
    // ----------------------------------------------------------

    /**
     * Observes which GridView should reload its view if some data is changed
     */
    class CellDataSetObserver extends DataSetObserver {

        /**
         * Position of the section at the time the observer was bound; updateHeaderView replaces
         * the observer on every bind so this stays current.
         */
        private final int sectionIndex;

        public CellDataSetObserver(int sectionIndex) {
            this.sectionIndex = sectionIndex;
        }

        @Override
        public void onChanged() {
            super.onChanged();
            // A change in the section's photos changes its grid height, so the fast scroller
            // re-measures that section; the scroller may not exist yet.
            final FastScroller fastScroller = BoardAdapter.this.getScroller();
            if (fastScroller != null) {
                fastScroller.updateSectionHeight(sectionIndex);
            }
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            final FastScroller fastScroller = BoardAdapter.this.getScroller();
            // Invalidation is handled the same way as a change.
            if (fastScroller != null) {
                fastScroller.updateSectionHeight(sectionIndex);
            }
        }
    }

    /**
     * Serves for displaying section content
     */
    private class CellAdapter extends BaseAdapter {

        /**
         * Always non-null, because updateAdaptersArray passes only non-null sections to the
         * constructor and to setCacheBoardItem.
         */
        private CacheBoardItem boardItem;

        public CacheBoardItem getCacheBoardItem() {
            return boardItem;
        }

        /**
         * Allows to replace current BoardItem (in sake of performance we need to do it
         * onUpdateSelectedYearItems() call)
         *
         * @param newItemsSection
         */
        public void setCacheBoardItem(CacheBoardItem newItemsSection) {
            boardItem = newItemsSection;
            // Notifies the bound grid and its CellDataSetObserver, so the grid redraws and the
            // scroller re-measures.
            notifyDataSetChanged();
        }

        public CellAdapter(CacheBoardItem boardItem) {
            this.boardItem = boardItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // For a position with no item, the convertView passed in is returned unchanged.
            final Item item = getItem(position);
            AdapterViewHolder holder;
            PhotoViewHolder photoViewHolder;

            if (item != null) {

                // The parent must be a PFGridView; its column width sizes the thumbnail and is
                // passed to the photo view.
                final int parentWidth = ((PFGridView) parent).getColumnWidth();

                if (convertView == null) {

                    // A new cell gets two holders: AdapterViewHolder on the root view and
                    // PhotoViewHolder on the image view.
                    holder = new AdapterViewHolder();
                    view = getLayoutInflater().inflate(R.layout
                            .item_board_cell_body, null);
                    holder.photoImage = (ImageView) view.findViewById(R.id
                            .item_board_cell_body_imageview);

                    // Photo specific components
                    photoViewHolder = new PhotoViewHolder();
                    photoViewHolder.checkBackground = view.findViewById(R.id
                            .item_board_cell_body_check_background);
                    photoViewHolder.checkImage = (ImageView) view.findViewById(R.id
                            .item_board_cell_body_check);
                    photoViewHolder.syncIndicator = (ImageView) view.findViewById(R.id
                            .item_board_cell_body_sync_indicator);

                    // The photo holder sits on the image view because click listeners receive that
                    // view, and selectPhoto reads its tag.
                    holder.photoImage.setTag(photoViewHolder);
                    view.setTag(holder);
                } else {
                    holder = (AdapterViewHolder) view.getTag();
                    photoViewHolder = (PhotoViewHolder) holder.photoImage.getTag();
                }


                // The sync icon is updated on every bind, since recycled views may show a previous
                // item's state.
                setupSyncIndicator(photoViewHolder, item);

                if (isInEditMode()) {
                    // Only uploaded photos can be selected
                    if (item.uploadState != ItemSyncState.FULLY_SYNCED) {
                        photoViewHolder.checkBackground.setVisibility(View.GONE);
                    } else {
                        photoViewHolder.checkBackground.setVisibility(View.VISIBLE);
                        boolean selected = hasSelectedLocalDbId(item.localDbID);
                        photoViewHolder.checkBackground.setSelected(selected);
                    }
                    // New listeners are set on each bind so they capture this position's item
                    // rather than the one from a recycled view.
                    holder.photoImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectPhoto(v, item);
                        }
                    });
                } else {
                    photoViewHolder.checkBackground.setVisibility(View.GONE);
                    holder.photoImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPhoto(v, item, parentWidth);
                        }
                    });
                    // A long press outside edit mode starts quick edit mode when the fragment
                    // still exists, then selects the photo; returning true consumes the event.
                    holder.photoImage.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            EditableBoardFragment fragment = boardFragment.get();
                            if (fragment != null) {
                                startQuickEditMode(fragment);
                            }
                            selectPhoto(view, item);
                            return true;
                        }
                    });
                }

                // Sizes the image view before the load so the grid lays it out at its final
                // height.
                setupImageViewSize(item, parentWidth, holder.photoImage);

                // If the photo is not yet synced, we load it using the localPath
                String imageURL = BriveLinImageLoader.getValidURLThumbnail(item.itemId, item
                                .uploadState == ItemSyncState.FULLY_SYNCED, item.localPath,
                        String.valueOf(item.galleryID));
                BriveLinImageLoader.displayImage(imageURL,
                        holder.photoImage);
            }

            return view;
        }

        private void selectPhoto(View view, Item item) {

            // The application context is used for the toast and for event tracking.
            final Context applicationContext = getContext().getApplicationContext();

            // A photo that is not fully synced cannot be selected; only a toast is shown and the
            // selection stays unchanged.
            if (item.uploadState != ItemSyncState.FULLY_SYNCED) {
                // Photo has not yet been uploaded
                Toast.makeText(applicationContext, R.string.not_uploaded_yet, TOAST_DURATION_MILLIS).show();
            } else {
                MixpanelProvider.getAndroid(applicationContext).trackEvent("board_photo_selected");

                // Toggle pressed state
                PhotoViewHolder photoViewHolder = (PhotoViewHolder) view.getTag();
                View checkBackground = photoViewHolder.checkBackground;
                // Adding doubles as a toggle. If id 7 is not selected, add returns true and the
                // background turns selected. On the next click, add returns false, the background
                // turns unselected and the id is removed below.
                boolean selected = addSelectedLocalDbId(item.localDbID);
                checkBackground.setSelected(selected); // Toggle value..

                // Check if we should close quick edit mode
                if (!selected) {
                    removeSelectedLocalDbId(item.localDbID);
                    // Removing the last selected photo while in quick edit mode ends edit mode.
                    if (!hasSelectedItems() && isQuickEditMode()) {
                        EditableBoardFragment fragment = boardFragment.get();
                        if (fragment != null) {
                            fragment.stopEditMode();
                        }
                    }
                }
            }
        }

        private void openPhoto(View view, Item item, int parentWidth) {

            Context applicationContext = getContext().getApplicationContext();
            MixpanelProvider.getAndroid(applicationContext).trackEvent("board_photo_click");

            // The item itself and the board's content URI go into the intent, so the photo view
            // can page through the same board.
            Intent photoViewIntent = new Intent(applicationContext, PhotoViewActivity.class);
            photoViewIntent.putExtra("extra_image_item", item);
            Pair<BoardType, String> targetBoard = getTargetBoard();
            // Only album boards also pass their label id.
            if (targetBoard.first == BoardType.ALBUMS) {
                photoViewIntent.putExtra("extra_label_id", targetBoard.second);
            }

            photoViewIntent.putExtra("extra_image_uri", photoViewContentUri);
            photoViewIntent.putExtra("extra_thumb_width", parentWidth);

            EditableBoardFragment fragment = boardFragment.get();
            if (fragment != null) {
                // Started through the activity with the fragment and request code, so the result
                // returns to the fragment; skipped when the fragment or its activity is gone.
                FragmentActivity activity = fragment.getSherlockActivity();
                if(activity != null) {
                    activity.startActivityFromFragment(fragment, photoViewIntent, PHOTO_VIEW_REQUEST);
                    activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
            }
        }

        private void setupSyncIndicator(final PhotoViewHolder holder, final Item item) {

            // Checks run in order: a reached photo limit shows the error icon first, then
            // disallowed network use shows the no-network icon. Both apply only to items that are
            // not fully synced and have a valid state.
            if (BriveLinCentral.getInstance().isPhotoLimitReached() && item.uploadState !=
                    ItemSyncState.FULLY_SYNCED && !ItemSyncState.isInvalid(item.uploadState)) {

                holder.syncIndicator.setVisibility(View.VISIBLE);
                holder.syncIndicator.setImageResource(R.drawable.ic_error);
                return;
            }

            if (!BriveLinCentral.isNetworkUsageAllowed() && item.uploadState !=
                    ItemSyncState.FULLY_SYNCED && !ItemSyncState.isInvalid(item.uploadState)) {

                holder.syncIndicator.setVisibility(View.VISIBLE);
                holder.syncIndicator.setImageResource(R.drawable.ic_no_network);
                return;
            }

            // With neither block above applying, the icon follows the upload state.
            switch (item.uploadState) {
                case JUST_DISCOVERED:
                case PARTIALLY_SYNCED:
                    holder.syncIndicator.setVisibility(View.VISIBLE);
                    holder.syncIndicator.setImageResource(R.drawable.ic_partially_synced);
                    break;
                case UPLOADING_BINARY:
                    holder.syncIndicator.setVisibility(View.VISIBLE);
                    holder.syncIndicator.setImageResource(R.drawable.ic_uploading);
                    break;
                case FULLY_SYNCED:
                    // Show the synced icon only shortly after the upload finished
                    final long now = System.currentTimeMillis();
                    final long duration = now - item.uploaded;
                    // The icon shows only while the upload is under 2000 ms old; a non-positive
                    // duration, such as an upload time in the future, hides it.
                    if (duration < FULLY_SYNCED_ICON_DURATION_MILLIS && duration > 0) {
                        holder.syncIndicator.setVisibility(View.VISIBLE);
                        holder.syncIndicator.setImageResource(R.drawable.ic_fully_synced);

                        // new Handler() binds to the calling thread's Looper, which is the UI
                        // thread running getView.
                        final Handler handler = new Handler();

                        // The check runs again after the elapsed time. An upload 500 ms old is
                        // checked again at 1000 ms and then at 2000 ms, when the window has passed
                        // and the icon hides.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setupSyncIndicator(holder, item);
                            }
                        }, duration);
                    } else {
                        holder.syncIndicator.setVisibility(View.GONE);
                        holder.syncIndicator.setImageBitmap(null);
                    }
                    break;
                default:
                    // Every other state, including invalid ones, shows the error icon.
                    holder.syncIndicator.setVisibility(View.VISIBLE);
                    holder.syncIndicator.setImageResource(R.drawable.ic_error);
                    break;
            }
        }

        private void setupImageViewSize(Item item, int columnWidth, ImageView imageView) {

            // Photos without a known width get a height of 0
            final int height = (item.width == 0) ? 0 : ((columnWidth * item.height) / item.width);
            BriveLinImageLoader.setupImageViewSize(imageView, columnWidth, height);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids are not stable across data changes.
            return position;
        }

        @Override
        public int getCount() {
            // Counts only the photos loaded so far, which may be fewer than the section's total.
            return boardItem.getActualPhotoCounter();
        }

        @Override
        public Item getItem(int position) {
            return boardItem != null ? boardItem.getItem(position) : null;
        }

        // ----------------------------------------------------------
        // * HOLDERS *
        // ----------------------------------------------------------
        class AdapterViewHolder {
            /**
             * Holds the thumbnail view of a recycled cell.
             */
            ImageView photoImage;
        }

        class PhotoViewHolder {
            /**
             * Views that show selection and sync state; stored on the image view's tag.
             */
            View checkBackground;
            ImageView checkImage;
            ImageView syncIndicator;
        }
    }
}
