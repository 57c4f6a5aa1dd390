/*
 * Adapts a year of chronicle data into a scrolling board where each row is one day: a header with
 * the month name and day over a grid of that day's photos. onUpdateSelectedYearItems rebuilds two
 * arrays from the database cache, months newest first and a flat list of their days, and these
 * back the count, item, section-index and height lookups. Each day row owns a cell adapter fed by
 * its own cursor loader. The day's encoded date is both the loader id and the key in the
 * active-adapter map, so the loader callbacks find their grid by loader id. Selections of days
 * scrolled out of view are parked by date key and merged back when the row is shown again or when
 * selections are queried.
 */
package com.brivelin.ui.board.widget;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.brivelin.base.BriveLinApplication;
import com.brivelin.db.DBCache;
import com.brivelin.db.DBManager;
import com.brivelin.db.model.BoardType;
import com.brivelin.lib.R;
import com.brivelin.model.BoardSection;
import com.brivelin.model.ChronicleBoardItem;
import com.brivelin.ui.board.EditableBoardFragment;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Board adapter for the chronicle board: one header cell per day, each holding
 * a grid of photos loaded through its own cursor loader.
 */
public class ChronicleAdapter extends AbstractBoardAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ChronicleAdapter.class.getSimpleName();
    /**
     * Flat list of day sections across all months of the selected year, in display order; its
     * length is the adapter count and its indexes are adapter positions.
     */
    private BoardSection[] allChronicleItems = new ChronicleBoardItem[0];
    /**
     * Month groups of the selected year, newest month first; these are the fast-scroll sections,
     * and each month's days sit next to each other in allChronicleItems.
     */
    private ChronicleBoardItem[] chronicleMonths = new ChronicleBoardItem[0];
    /**
     * Fixed pixel height of one day row without its grid: the header padding twice, the large text
     * size, and the board padding twice.
     */
    private final int gridBaseHeight;
    private final int gridRowSpacing;
    /**
     * Kept as a float so the width and row divisions below are done in floating point before
     * truncation or rounding up.
     */
    private final float columnsPerRow;

    @SuppressWarnings("deprecation")
    private final LoaderManager loaderManager;

    /**
     * Cell adapters currently bound to a visible row, keyed by the day's encoded date, which is
     * also the id of that row's loader.
     */
    private SparseArrayCompat<ChronicleCellAdapter> activeAdapters = new SparseArrayCompat<>();
    /**
     * Selected local ids saved from rows whose adapter was recycled, keyed by the day's encoded
     * date; an entry is consumed when that day is shown again, and until then it counts in every
     * selection query.
     */
    private SparseArrayCompat<List<Long>> offScreenSelections = new SparseArrayCompat<>();

    /**
     * View holder set as the tag of each day row, giving updateHeaderView direct access to the
     * row's photo grid.
     */
    class GridViewCellHolder extends CellViewHolder {

        private final GridView contentLayout;

        /**
         * Default constructor for a {@link GridViewCellHolder} object.
         * @param contentLayout The grid holding the cell photos
         * @param headerMainLayout The main header layout view
         */
        public GridViewCellHolder(GridView contentLayout, View headerMainLayout) {
            super(headerMainLayout);
            this.contentLayout = contentLayout;
        }
    }

    /**
     * Default constructor for a {@link ChronicleAdapter} object.
     *
     * @param mainFragment the fragment providing the loader manager and resources
     */
    @SuppressWarnings("deprecation")
    public ChronicleAdapter(Fragment mainFragment, long externalID, BoardType targetBoard) {
        super(mainFragment.getActivity().getApplicationContext(), externalID, targetBoard);
        loaderManager = mainFragment.getLoaderManager();
        final Resources providedRes = mainFragment.getResources();

        // Padding applies above and below the header text, hence the doubling; e.g. 8 px padding,
        // 20 px text and 4 px board padding give 16 + 20 + 8 = 44 px.
        final int topBottomPadding = providedRes.getDimensionPixelSize(
                R.dimen.chronicle_board_cell_header_padding) * 2;
        int baseHeight = topBottomPadding + providedRes.getDimensionPixelSize(R.dimen.text_size_large);
        baseHeight += providedRes.getDimensionPixelSize(R.dimen.padding_board) * 2;

        gridBaseHeight = baseHeight;
        gridRowSpacing = providedRes.getDimensionPixelSize(R.dimen.chronicle_board_grid_spacing);
        columnsPerRow = providedRes.getInteger(R.integer.chronicle_grid_num_columns);
    }

    /**
     * Every row is a day header carrying its own grid, so every position counts as a section
     * header.
     */
    @Override
    protected boolean isHeaderForSection(int position) {
        return true;
    }

    /**
     * Receives the id passed to restartLoader, which is an encoded date, and resolves it to the
     * registered cell adapter. That adapter is marked as loading before a loader for its day is
     * created. When no adapter is registered under the id, an error is logged and a loader for the
     * first flat item is returned instead.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int headerId, Bundle args) {
        final ChronicleCellAdapter adapter = activeAdapters.get(headerId);

        Loader<Cursor> loader = null;
        if (adapter != null) {
            adapter.setLoading(true);
            loader = DBManager.getInstance().getChronicleLoader(
                    BriveLinApplication.getInstance().getApplicationContext(), adapter.getBoardSection());
        } else {
            Log.e(TAG, "No active adapter for section " + headerId);
            loader = DBManager.getInstance().getChronicleLoader(
                    BriveLinApplication.getInstance().getApplicationContext(), getItem(0));
        }
        return loader;
    }

    /**
     * Hands the finished cursor to the grid registered under the loader's id; a result for a day
     * whose adapter was already recycled and removed is ignored.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int headerId = loader.getId();
        final ChronicleCellAdapter adapter = activeAdapters.get(headerId);

        if (adapter != null) {
            adapter.swapCursor(data);
            adapter.setLoading(false);
        }
    }

    /**
     * Detaches the cursor from the matching grid so the grid stops reading from it, and clears
     * that grid's loading flag.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int headerId = loader.getId();
        final ChronicleCellAdapter adapter = activeAdapters.get(headerId);

        if (adapter != null) {
            adapter.swapCursor(null);
            adapter.setLoading(false);
        }
    }

    @Override
    public void resetCachedDimentions() {
        // N-O-O-P
    }

    @Override
    public void notifyChildScrollChanged(int amontScrolled) {
        // N-O-O-P
    }

    /**
     * Only the chronicle board applies the base-class year check; any other board type counts as
     * valid.
     */
    @Override
    protected boolean isValidYear() {
        return BoardType.CHRONICLE != getTargetBoard().first
                || super.isValidYear();
    }

    /**
     * Maps a month index to the flat position of the day returned by that month's getLastSection,
     * using equals in a linear scan. Returns -1 for an index outside the month array or when that
     * day is not in the flat list.
     */
    @Override
    public int getPositionForSection(int section) {
        final ChronicleBoardItem[] sectionItems = getSections();
        if (hasSectionAtPosition(section)) {
            final BoardSection sectionFirstItem = sectionItems[section].getLastSection();

            if (sectionFirstItem != null) {
                for (int i = 0, len = allChronicleItems.length; i < len; i++) {
                    if (sectionFirstItem.equals(allChronicleItems[i])) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Bounds check against the month array.
     */
    public boolean hasSectionAtPosition(int sectionPosition) {
        return sectionPosition >= 0
                && sectionPosition < getSections().length;
    }

    /**
     * Finds the month whose day set contains the item at the given flat position by scanning every
     * month and each of its days. Returns -1 for an invalid position or when no month holds the
     * item.
     */
    @Override
    public int getSectionForPosition(int position) {
        final ChronicleBoardItem[] sectionItems = getSections();

        if (hasItemAtPosition(position)) {
            final BoardSection item = getItem(position);

            for (int i = 0, secsLen = sectionItems.length; i < secsLen; i++) {
                final ChronicleBoardItem cachedSection = sectionItems[i];

                for (BoardSection itemSection : cachedSection.getSections()) {
                    if (item.equals(itemSection)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public ChronicleBoardItem [] getSections() {
        return chronicleMonths;
    }

    @Override
    public int getCount() {
        return allChronicleItems.length;
    }

    /**
     * Returns null rather than throwing for a position outside the flat list.
     */
    @Override
    public final BoardSection getItem(int position) {
        return hasItemAtPosition(position) ? allChronicleItems[position] : null;
    }

    /**
     * Both photo counts read the flat day item directly, so the position must be valid.
     */
    @Override
    protected int getShownPhotoNumber(int position) {
        return getItem(position).getActualPhotoCounter();
    }

    @Override
    protected int getTotalPhotoNumber(int position) {
        return getItem(position).getTotalPhotos();
    }

    @Override
    protected int getBoardCellResource() {
        return R.layout.item_board_chronicle_cell;
    }


    /**
     * Rebinds a reused row to the day at position. The grid's adapter is recycled when it is
     * already marked recycled or still shows another day. It is then pointed at the new day, which
     * restores any selections parked for that day and registers the adapter under the day's key.
     * Registration must come before restartLoader, because onCreateLoader looks the adapter up by
     * that same key. Setting the adapter again makes the grid refresh with the new content.
     */
    @Override
    protected void updateHeaderView(int position, View headerView, ViewGroup parent) {
        final GridView cellView = ((GridViewCellHolder) headerView.getTag()).contentLayout;
        ChronicleCellAdapter cellAdapter = (ChronicleCellAdapter) cellView.getAdapter();
        BoardSection boardSection = getItem(position);

        if (cellAdapter.isRecycled() || !cellAdapter.getBoardSection().equals(boardSection)) {
            recycleCellAdapter(cellAdapter);
        }
        cellAdapter = restoreCellAdapter(cellAdapter, boardSection);
        loaderManager.restartLoader(boardSection.getDateEncoded(), null, this);
        cellView.setAdapter(cellAdapter);
    }

    /**
     * Destroying a loader can make LoaderManager call onLoaderReset, which clears the grid's
     * cursor while the adapter is still registered.
     */
    private void stopLoader(int headerId) {
        loaderManager.destroyLoader(headerId);
    }

    /**
     * Does nothing for null or already-recycled adapters. The selection is captured before
     * recycle(), and the loader is destroyed before the adapter is unregistered, so a resulting
     * onLoaderReset still finds the adapter.
     */
    private void recycleCellAdapter(ChronicleCellAdapter cellAdapter) {
        if (cellAdapter != null && !cellAdapter.isRecycled()) {
            final int headerId = cellAdapter.getBoardSection().getDateEncoded();
            this.offScreenSelections.put(headerId, cellAdapter.getSelectedLocalDbIds());
            stopLoader(headerId);
            cellAdapter.recycle();
            activeAdapters.remove(headerId);
        }
    }

    /**
     * Selections parked for the day are moved into the adapter and removed from the off-screen
     * map, so they are never counted twice.
     */
    private ChronicleCellAdapter restoreCellAdapter(ChronicleCellAdapter cellAdapter, BoardSection boardSection) {
        final int headerId = boardSection.getDateEncoded();
        List<Long> cachedSelections = offScreenSelections.get(headerId);
        if (cachedSelections != null) {
            cellAdapter.setSelectedLocalDbIds(cachedSelections);
            offScreenSelections.delete(headerId);
        }
        cellAdapter.setBoardSection(boardSection);
        cellAdapter.setEditState(getEditModeState());
        activeAdapters.put(headerId, cellAdapter);
        return cellAdapter;
    }

    /**
     * Stops the loader of every visible row but keeps the adapters registered, so updateHeaderView
     * can restart loaders under the same keys.
     */
    @Override
    public final void pauseDataSource() {
        super.pauseDataSource();

        for (int i = 0, len = activeAdapters.size(); i < len; i++) {
            final int headerId = activeAdapters.keyAt(i);
            stopLoader(headerId);
        }
    }

    /**
     * Returns null for an index outside the month array.
     */
    private ChronicleBoardItem getSection(int section) {
        return hasSectionAtPosition(section)
                ? getSections()[section] : null;
    }

    /**
     * Builds a new row: the grid holder is the tag of the row view and the header text holder is
     * the tag of the header layout. The cell adapter is sized from the parent's measured width and
     * gets no day here; updateHeaderView assigns one.
     */
    @Override
    protected void initNewHeaderView(int position, View headerView, ViewGroup parent) {
        final View headerMainLayout = headerView.findViewById(R.id.header_board_layout);
        final GridView cellView = (GridView) headerView.findViewById(R.id.board_cellview);
        final GridViewCellHolder adapterViewHolder = new GridViewCellHolder(cellView, headerMainLayout);
        headerView.setTag(adapterViewHolder);

        final HeaderViewHolder headholder = new HeaderViewHolder(
                (TextView) headerMainLayout.findViewById(R.id.header_board_text),
                (TextView) headerMainLayout.findViewById(R.id.header_board_photos));
        headerMainLayout.setTag(headholder);

        final ChronicleCellAdapter cellAdapter = new ChronicleCellAdapter(
                getContext(), getCellWidth(parent.getMeasuredWidth()), getEditModeState());
        cellView.setAdapter(cellAdapter);
    }

    @Override
    protected void updateHeaderAlpha(int calculatedAlpha) {
        // No header alpha for Chronicle caption bar
    }

    /**
     * Splits the width into columns after removing the gaps between them; e.g. 1000 px, 10 px
     * spacing and 3 columns give (1000 - 20) / 3, truncated to 326 px.
     */
    private int getCellWidth(int sectionWidth) {
        return (int) ((sectionWidth - gridRowSpacing * (columnsPerRow - 1f)) / columnsPerRow);
    }

    /**
     * For each day of the month at index section, adds the base height, the grid rows using cell
     * width as row height, and the gaps between rows. E.g. 7 photos in 3 columns need ceil(7 / 3)
     * = 3 rows, so with 326 px cells and 10 px spacing the day adds gridBaseHeight + 978 + 20. An
     * invalid month index gives 0.
     */
    @Override
    public int getViewHeight(int section, int sectionWidthPx) {
        int height = 0;
        final ChronicleBoardItem chronicleSection = getSection(section);

        if (chronicleSection == null) {
            height = 0;
        } else {
            for (BoardSection monthItem : chronicleSection.getSections()) {
                final float itemsNumber = monthItem.getActualPhotoCounter();
                height += gridBaseHeight;
                final int rowsNumber = (int) Math.ceil((itemsNumber / columnsPerRow));

                height += getCellWidth(sectionWidthPx) * rowsNumber;
                height += gridRowSpacing * (rowsNumber - 1);
            }
        }
        return height;
    }

    /**
     * Rebuilds both arrays for the current timeline year from the database cache, looked up first
     * by the board's cached statement and then by year. Months are taken newest first and each
     * month's days in descending order, so the flat list runs from the most recent day backwards.
     */
    @Override
    public void onUpdateSelectedYearItems() {
        final DBCache dbCache = DBManager.getInstance().getDBCache();
        final int selectedYear = getCurrentTimelineYear();
        final String cachedStatement = getTargetBoard().second;
        final ConcurrentSkipListMap<Integer, ChronicleBoardItem> cachedYear =
                dbCache.getCachedChronicleSections(cachedStatement).get(selectedYear);

        if (selectedYear != 0 && cachedYear != null) {
            this.chronicleMonths = new ChronicleBoardItem [cachedYear.size()];
            this.chronicleMonths = cachedYear.descendingMap().values().toArray(chronicleMonths);
            final List<BoardSection> allItems = new LinkedList<>();
            final BoardType targetBoard = (BoardType) getTargetBoard().first;

            for (ChronicleBoardItem month : chronicleMonths) {
                for (BoardSection section : month.getSections().descendingSet()) {
                    // Caps how many photos each day shows using the cache's per-day limit; e.g. 13
                    // photos with a limit of 12 give a delta of 1, so all 13 are shown, while 14
                    // photos keep the limit at 12.
                    int maxItems = dbCache.getMaxItemsCount(targetBoard, section.getDateEncoded());
                    int delta = section.getTotalPhotos() - maxItems;

                    if (delta == 1) {
                        // A single leftover item is shown rather than kept hidden
                        maxItems += 1;
                    }
                    section.setMaxItemsCount(maxItems);
                    allItems.add(section);
                }
            }
            // toArray fills the presized array in place because it fits exactly.
            this.allChronicleItems = new BoardSection [allItems.size()];
            this.allChronicleItems = allItems.toArray(allChronicleItems);
        } else {
            // Year 0, or a year missing from the cache, empties the board; new empty arrays are
            // allocated only when the current ones are not already empty.
            if (chronicleMonths.length > 0) {
                this.chronicleMonths = new ChronicleBoardItem[0];
            }
            if (allChronicleItems.length > 0) {
                this.allChronicleItems = new BoardSection[0];
            }
        }
        // Notify only after initializing the section arrays
        super.onUpdateSelectedYearItems();
    }

    /**
     * Builds the month's full name, a space and the day number; an out-of-range position gives an
     * empty string.
     */
    @Override
    protected CharSequence getSectionHeaderText(int position) {
        CharSequence filteredHeader = "";
        final BoardSection boardSection = getItem(position);

        if (boardSection != null) {
            filteredHeader = new StringBuilder(String.valueOf(boardSection.getMonthFullName()))
                    .append(" ").append(boardSection.getDay()).toString();
        }
        return filteredHeader;
    }

    /**
     * Clears the selection in every visible grid and drops all parked off-screen selections.
     */
    @Override
    public void resetItemsSelection() {
        for (int i = 0, len = activeAdapters.size(); i < len; i++) {
            int headerId = activeAdapters.keyAt(i);
            ChronicleCellAdapter cellAdapter = activeAdapters.get(headerId);
            cellAdapter.resetItemsSelection();
        }
        this.offScreenSelections.clear();
    }

    /**
     * True when any visible grid has a selection or any parked list is non-empty.
     */
    @Override
    public boolean hasSelectedItems() {
        for (int i = 0, len = activeAdapters.size(); i < len; i++) {
            int headerId = activeAdapters.keyAt(i);
            ChronicleCellAdapter cellAdapter = activeAdapters.get(headerId);

            if (cellAdapter.hasSelectedItems()) {
                return true;
            }
        }

        for (int i = 0, len = offScreenSelections.size(); i < len; i++) {
            int headerId = offScreenSelections.keyAt(i);
            List<Long> cachedSelections = offScreenSelections.get(headerId);

            if (cachedSelections != null && !cachedSelections.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Concatenates the visible grids' selections, followed by the parked lists; an id held in
     * several lists appears more than once.
     */
    @Override
    public List<Long> getSelectedLocalDbIds() {
        List<Long> selected = new LinkedList<>();

        for (int i = 0, len = activeAdapters.size(); i < len; i++) {
            int headerId = activeAdapters.keyAt(i);
            ChronicleCellAdapter cellAdapter = activeAdapters.get(headerId);
            selected.addAll(cellAdapter.getSelectedLocalDbIds());
        }

        for (int i = 0, len = offScreenSelections.size(); i < len; i++) {
            int headerId = offScreenSelections.keyAt(i);
            List<Long> cachedSelections = offScreenSelections.get(headerId);

            if (cachedSelections != null && !cachedSelections.isEmpty()) {
                selected.addAll(cachedSelections);
            }
        }

        return selected;
    }

    /**
     * Offers the id to each visible grid in key order and stops at the first that accepts it.
     * Otherwise it appends the id to the first non-null parked list whose add succeeds, whichever
     * day that list belongs to. Returns false when no grid accepts it and nothing is parked.
     */
    @Override
    public boolean addSelectedLocalDbId(Long sectionId) {
        for (int i = 0, len = activeAdapters.size(); i < len; i++) {
            int headerId = activeAdapters.keyAt(i);
            ChronicleCellAdapter cellAdapter = activeAdapters.get(headerId);

            if (cellAdapter.tryAddSelectedLocalDbId(sectionId)) {
                return true;
            }
        }

        for (int i = 0, len = offScreenSelections.size(); i < len; i++) {
            int headerId = offScreenSelections.keyAt(i);
            List<Long> cachedSelections = offScreenSelections.get(headerId);
            if (cachedSelections != null && cachedSelections.add(sectionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the same order as adding. The Long argument selects List.remove(Object), not removal
     * by index. A parked list emptied this way is deleted from the map so it no longer counts as
     * an off-screen day.
     */
    @Override
    public boolean removeSelectedLocalDbId(Long sectionId) {
        for (int i = 0, len = activeAdapters.size(); i < len; i++) {
            int headerId = activeAdapters.keyAt(i);
            ChronicleCellAdapter cellAdapter = activeAdapters.get(headerId);

            if (cellAdapter.removeSelectedLocalDbId(sectionId)) {
                return true;
            }
        }

        for (int i = 0, len = offScreenSelections.size(); i < len; i++) {
            int headerId = offScreenSelections.keyAt(i);
            List<Long> cachedSelections = offScreenSelections.get(headerId);
            if (cachedSelections != null && cachedSelections.remove(sectionId)) {
                if (cachedSelections.isEmpty()) {
                    offScreenSelections.delete(headerId);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Visible grids switch to quick edit before the base class does; recycled rows pick up the
     * edit state when they are restored.
     */
    @Override
    public void startQuickEditMode(EditableBoardFragment boardFragment) {
        for (int i = 0, len = activeAdapters.size(); i < len; i++) {
            int headerId = activeAdapters.keyAt(i);
            ChronicleCellAdapter cellAdapter = activeAdapters.get(headerId);
            cellAdapter.startQuickEditMode(boardFragment);
        }
        super.startQuickEditMode(boardFragment);
    }

    /**
     * Checks visible grids first, then parked lists that are not empty.
     */
    @Override
    public boolean hasSelectedLocalDbId(Long sectionId) {
        for (int i = 0, len = activeAdapters.size(); i < len; i++) {
            int headerId = activeAdapters.keyAt(i);
            ChronicleCellAdapter cellAdapter = activeAdapters.get(headerId);

            if (cellAdapter.hasSelectedLocalDbId(sectionId)) {
                return true;
            }
        }

        for (int i = 0, len = offScreenSelections.size(); i < len; i++) {
            int headerId = offScreenSelections.keyAt(i);
            List<Long> cachedSelections = offScreenSelections.get(headerId);
            if (cachedSelections != null && !cachedSelections.isEmpty()
                    && cachedSelections.contains(sectionId)) {
                return true;
            }
        }
        return false;
    }
}
