/*
 * Base list adapter for a board split into year-based sections, with section headers and an
 * edit-mode state. It ties one target board (type plus external ID as text) to the shared DBCache.
 * resumeDataSource must run before the adapter is used, and pauseDataSource must run when it
 * stops. Between those calls, a board-cache update listener and selectYear keep one tracked year
 * in the cache and refresh the placeholder, scroller and list. Subclasses provide the section
 * items, photo counts, cell layout and header binding, while this class draws header text, photo
 * counts and alpha for normal and pinned headers.
 */
package com.brivelin.ui.board.widget;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBCache;
import com.brivelin.db.DBCacheOnUpdateListener;
import com.brivelin.db.DBManager;
import com.brivelin.db.model.BoardType;
import com.brivelin.lib.R;
import com.brivelin.model.BoardSection;
import com.brivelin.model.Skeleton;
import com.brivelin.ui.board.EditableBoardFragment;
import com.brivelin.ui.widget.ListPlaceholderProcessor;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBoardAdapter extends FastScrollableAdapter implements EditableBoardAdapter {

    private static final String TAG = AbstractBoardAdapter.class.getSimpleName();
    private static final int INVALID_ITEM_ID = -1;
    private static final int TYPE_COUNT = 2; //normal and header
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_HEADER = 1;
    /**
     * Key handed to the cache. The second element is the external ID as a string and is also used
     * to look up cached years and photo counters.
     */
    private final Pair<BoardType, String> targetBoard;
    /**
     * A value of 0 means no year is selected. isValidYear tests against it, and the update
     * listener and resumeDataSource then try to pick the first cached year.
     */
    private int currentTimelineYear = 0;
    /**
     * Set only in resumeDataSource and cleared in pauseDataSource. While null, the title, subtitle
     * and photo-count strings are not produced.
     */
    private Context context;
    private EditMode editModeState = EditMode.OFF;
    private ListPlaceholderProcessor emptyPlaceholderProcessor;
    private LayoutInflater layoutInflater;
    /**
     * If given board is updated re-set years.
     */
    private DBCacheOnUpdateListener listener = new DBCacheOnUpdateListener() {
        @Override
        public void onUpdate() {
            if (!isValidYear()) {
                if (trySetTimelineYear()) {
                    DBManager.getInstance().getDBCache().addTrackingYear(getCurrentTimelineYear());
                }
            }
            onUpdateSelectedYearItems();
        }
    };

    public EditMode getEditModeState() {
        return editModeState;
    }

    protected LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Creates AbstractBoardAdapter for targetBoardID.
     */
    public AbstractBoardAdapter(final Context applicationContext, final long externalID, final BoardType type) {
        String targetID = String.valueOf(externalID);
        targetBoard = new Pair<>(type, targetID);
        layoutInflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Pair<BoardType, String> getTargetBoard() {
        return targetBoard;
    }

    @Override
    public long getItemId(final int position) {
        // Positions outside 0..getCount()-1 give -1 instead of calling getItem with an invalid
        // index.
        return !hasItemAtPosition(position) ? INVALID_ITEM_ID : getItem(position).getIdentifier();
    }

    public boolean hasItemAtPosition(final int position) {
        return position >= 0 && position < getCount();
    }

    public int getCurrentTimelineYear() {
        return currentTimelineYear;
    }

    public void setCurrentTimelineYear(final int timelineYear) {
        currentTimelineYear = timelineYear;
    }

    public void setEmptyPlaceholderProcessor(final ListPlaceholderProcessor emptyPlaceholderProcessor) {
        this.emptyPlaceholderProcessor = emptyPlaceholderProcessor;
    }

    protected boolean isValidYear() {
        return getCurrentTimelineYear() != 0;
    }

    @Override
    public void setEditMode(final boolean inEditMode) {
        // Turning edit mode on only moves from OFF to ON, so a QUICK_EDIT state survives a later
        // setEditMode(true). Turning it off clears both ON and QUICK_EDIT. The list is redrawn
        // only when the state actually changes.
        if (inEditMode) {
            if (EditMode.OFF == editModeState) {
                editModeState = EditMode.ON;
                notifyDataSetChanged();
            }
        } else {
            if (EditMode.ON == editModeState || EditMode.QUICK_EDIT == editModeState) {
                editModeState = EditMode.OFF;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void startQuickEditMode(final EditableBoardFragment board) {
        // The state is set before the board is told to start editing. Any setEditMode(true) that
        // follows then finds a state other than OFF and leaves QUICK_EDIT in place.
        editModeState = EditMode.QUICK_EDIT;
        board.startEditMode();
    }

    @Override
    public boolean isInEditMode() {
        return editModeState == EditMode.ON || isQuickEditMode();
    }

    @Override
    public boolean isQuickEditMode() {
        return editModeState == EditMode.QUICK_EDIT;
    }

    /**
     * Order matters: the context is stored first so strings can be built, the cache target is set
     * before the listener is attached, and the year is tracked before the refresh reads cache
     * state for it.
     */
    public final void resumeDataSource(final Context applicationContext) {
        context = applicationContext;
        DBCache cache = DBManager.getInstance().getDBCache();
        cache.setCacheTarget(targetBoard);
        attachListeners();
        // Short-circuit: the cache is only asked for years when none is selected. Nothing is
        // tracked when the selected year is 0 and the cache has no years for this board.
        if (isValidYear() || trySetTimelineYear()) {
            cache.addTrackingYear(currentTimelineYear);
        }
        onUpdateSelectedYearItems();
    }

    /**
     * Undoes resumeDataSource in reverse order. It detaches the listener first so no update
     * arrives after the cache target is reset. It leaves currentTimelineYear as it was, so the
     * next resume tracks the same year again.
     */
    public void pauseDataSource() {
        detachListeners();
        DBCache cache = DBManager.getInstance().getDBCache();
        cache.resetCacheTarget();
        cache.removeTrackingYear(currentTimelineYear);
        context = null;
    }

    public void attachListeners() {
        DBManager.getInstance().getDBCache().addUpdateListener(DBCache.CacheType.BOARD, listener);
    }

    public void detachListeners() {
        DBManager.getInstance().getDBCache().removeUpdateListener(DBCache.CacheType.BOARD, listener);
    }

    /**
     * Chooses the first entry of the cached year list for this board. With an empty list it
     * returns false and leaves the current year unchanged, for example 0, so callers skip
     * tracking.
     */
    protected final boolean trySetTimelineYear() {
        DBCache cache = DBManager.getInstance().getDBCache();
        ArrayList<Integer> timelineYears = cache.getCachedBoardYears(targetBoard.second);
        boolean isValid = timelineYears.size() > 0;
        if (isValid) {
            setCurrentTimelineYear(timelineYears.get(0));
        }
        return isValid;
    }

    /**
     * Recomputes what an empty list should show and redraws. The scroller is reset because the
     * section layout may have changed.
     */
    public void onUpdateSelectedYearItems() {
        FastScroller scroller = getScroller();
        if (scroller != null) {
            scroller.resetScrolling();
        }
        if (emptyPlaceholderProcessor != null) {
            Skeleton skeleton = BriveLinCentral.getData();
            // The local data counts as outdated only when network use is allowed, a Skeleton
            // exists, and the stored "local_head_revision" (0 if absent) differs from the
            // skeleton's head revision.
            boolean isLocalHeadRevisionOutdated = BriveLinCentral.isNetworkUsageAllowed() && skeleton != null &&
                    BriveLinCentral.getLong("local_head_revision", 0L) !=
                            skeleton.storage.getHeadRevision();
            boolean isCacheLoading = isLocalHeadRevisionOutdated ||
                    !DBManager.getInstance().getDBCache().isBoardCacheLoaded(targetBoard, currentTimelineYear);
            // Shows the empty placeholder only for an empty list whose cache has loaded and whose
            // revision is current. For example, 0 items with the cache for the tracked year not
            // yet loaded calls loading(), and so does any list with items.
            if (getCount() <= 0 && !isCacheLoading) {
                emptyPlaceholderProcessor.empty();
            } else {
                emptyPlaceholderProcessor.loading();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Positions outside the cached year list leave the selection and tracking unchanged but still
     * refresh. For a valid position, the old year stops being tracked before the new one starts,
     * so only one year of this adapter is tracked.
     */
    public final void selectYear(final int position) {
        ArrayList<Integer> timelineYears = DBManager.getInstance().getDBCache().getCachedBoardYears(targetBoard.second);
        if (position >= 0 && timelineYears.size() > position) {
            DBManager.getInstance().getDBCache().removeTrackingYear(getCurrentTimelineYear());
            int selectedYear = timelineYears.get(position);
            DBManager.getInstance().getDBCache().addTrackingYear(selectedYear);
            setCurrentTimelineYear(selectedYear);
        }
        onUpdateSelectedYearItems();
    }

    /**
     * Gives one title per cached year, in cache order, meant to match selectYear positions.
     * Without a context it returns an empty list.
     */
    public ArrayList<CharSequence> getYearsTitles() {
        List<Integer> timelineYears = DBManager.getInstance().getDBCache().getCachedBoardYears(getTargetBoard().second);
        ArrayList<CharSequence> timelineTitle = new ArrayList<>(timelineYears.size());
        if (context != null) {
            for (Integer year : timelineYears) {
                timelineTitle.add(context.getString(R.string.timeline_header_spinner, String.valueOf(year)));
            }
        }
        return timelineTitle;
    }

    public ArrayList<CharSequence> getYearsSubtitles() {
        List<Integer> timelinePhotosCount = DBManager.getInstance().getDBCache().getCachedBoardPhotoCounters(getTargetBoard().second);
        ArrayList<CharSequence> timelineSubtitle = new ArrayList<>(timelinePhotosCount.size());
        if (context != null) {
            for (Integer photoNumber : timelinePhotosCount) {
                // Only counts above 1 use the plural string, so both 0 and 1 use board_photo.
                if (1 < photoNumber) {
                    timelineSubtitle.add(context.getString(R.string.board_photos, photoNumber));
                } else {
                    timelineSubtitle.add(context.getString(R.string.board_photo, photoNumber));
                }
            }
        }
        return timelineSubtitle;
    }

    /**
     * Returns a View that displays the header data with the specified position.
     * <p>
     * Like {@link #getView(int, View, ViewGroup)} this method prepares the View returned.
     * <p/>
     * When the View is first created, this method calls {@link #initNewHeaderView(int, View, ViewGroup)}.
     * <p/>
     * Every time the View is recycled, this method calls {@link #updateHeaderView(int, View, ViewGroup)}.
     *
     * @param position The position of the item
     * @param reusableView A view that can be recycled.
     * @param parent The parent that this view will eventually be attached to
     * @return The header view at the specified position
     */
    @Override
    public final View getHeaderView(int position, View reusableView, ViewGroup parent) {
        // For a position with no item, the given view is returned unchanged, which may be null.
        // Otherwise a missing view is inflated and initialised once, and updateHeaderView runs on
        // both new and recycled views.
        View evaluatedReuseableView = reusableView;
        if (!hasItemAtPosition(position)) {
            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.w(TAG, "No item for position " + position + " cannot prepare View");
            }
        } else {
            if (evaluatedReuseableView == null) {
                evaluatedReuseableView = layoutInflater.inflate(getBoardCellResource(), null);
                initNewHeaderView(position, evaluatedReuseableView, parent);
            }
            updateHeaderView(position, evaluatedReuseableView, parent);
        }
        return evaluatedReuseableView;
    }

    @Override
    public final int getItemViewType(int position) {
        // Two view types let the list recycle header rows and normal rows separately, which
        // matches TYPE_COUNT.
        return isHeaderForSection(position) ? TYPE_HEADER : TYPE_NORMAL;
    }

    @Override
    public final int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    protected final void bindSectionHeader(View itemView, int position, boolean displaySectionHeader) {
        // The cell's tag must be a CellViewHolder and its header layout's tag a HeaderViewHolder.
        // GONE, rather than INVISIBLE, removes the header's space for rows that do not start a
        // section.
        View headerLayout = ((CellViewHolder) itemView.getTag()).headerMainLayout;
        if (displaySectionHeader) {
            headerLayout.setVisibility(View.VISIBLE);
            updateSectionHeader((HeaderViewHolder) headerLayout.getTag(), position);
        } else {
            headerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public final void configurePinnedHeader(View header, int position, int alpha) {
        // Pinned headers may arrive without a holder. One is then built from the two header
        // TextViews and stored in the tag, so later calls skip the lookups.
        HeaderViewHolder headerHolder = (HeaderViewHolder) header.getTag();
        if (headerHolder != null) {
            updateSectionHeader(headerHolder, position, alpha);
        } else {
            TextView sectionTitle = (TextView) header.findViewById(R.id.header_board_text);
            TextView photoNumberTitle = (TextView) header.findViewById(R.id.header_board_photos);
            headerHolder = new HeaderViewHolder(sectionTitle, photoNumberTitle);
            header.setTag(headerHolder);
            updateSectionHeader(headerHolder, position, alpha);
        }
    }

    @Override
    public abstract BoardSection getItem(final int position);

    protected abstract int getTotalPhotoNumber(int position);

    protected abstract CharSequence getSectionHeaderText(int position);

    protected abstract int getShownPhotoNumber(int position);

    protected abstract int getBoardCellResource();

    protected abstract void initNewHeaderView(int position, View reusableView, ViewGroup parent);

    protected abstract void updateHeaderView(int position, View reusableView, ViewGroup parent);

    /**
     * Update section header.
     *
     * @param headerViewHolder holder of header views.
     * @param item position of the item.
     */
    private void updateSectionHeader(HeaderViewHolder headerViewHolder, int item) {
        // Normal in-list headers are drawn fully opaque, at alpha 255.
        updateSectionHeader(headerViewHolder, item, 255);
    }

    /**
     * Sets up pinned header.
     *
     * @param headerViewHolder holder of header views.
     * @param itemPosition position of the item.
     * @param alpha pinned header should be configurable.
     */
    private void updateSectionHeader(HeaderViewHolder headerViewHolder, int itemPosition, int alpha) {
        // Keeps only the low 8 bits, so the value fits the colour alpha byte. For example, 300
        // becomes 44 and -1 becomes 255.
        int correctAlpha = alpha & 0xff;
        TextView sectionTitle = headerViewHolder.sectionTitle;
        TextView photoNumberTitle = headerViewHolder.photoNumberTitle;
        sectionTitle.setText(getSectionHeaderText(itemPosition));
        final boolean hasItemAtPosition = hasItemAtPosition(itemPosition);
        // A header for a position without an item shows zero photos rather than asking the
        // subclass for counts.
        int totalPhotos = hasItemAtPosition ? getTotalPhotoNumber(itemPosition) : 0;
        int shownPhotos = hasItemAtPosition ? getShownPhotoNumber(itemPosition) : 0;
        int photoNumberPlural = (totalPhotos > 1) ? R.string.board_photos : R.string.board_photo;
        if (context != null) {
            // When fewer photos are shown than exist, the "out of" form is used, for example 12
            // and 40. Otherwise only the total is shown, with singular or plural chosen by the
            // total.
            if (shownPhotos < totalPhotos) {
                photoNumberTitle
                        .setText(context.getString(R.string.board_photos_out, shownPhotos, totalPhotos));
            } else {
                photoNumberTitle
                        .setText(context.getString(photoNumberPlural, totalPhotos));
            }
        }
        // Replaces only the alpha byte of the current colour and keeps its RGB. For example, alpha
        // 128 on 0xFF333333 gives 0x80333333. Subclasses then fade their own header parts through
        // updateHeaderAlpha.
        photoNumberTitle.setTextColor((correctAlpha << 24) | (photoNumberTitle.getCurrentTextColor() & 0x00FFFFFF));
        sectionTitle.setTextColor((correctAlpha << 24) | (sectionTitle.getCurrentTextColor() & 0x00FFFFFF));
        updateHeaderAlpha(correctAlpha);
    }

    protected abstract void updateHeaderAlpha(int correctAlpha);

    /**
     * Holds the section header layout of a cell.
     */
    class CellViewHolder {
        /**
         * Header area inside a cell, which bindSectionHeader shows or hides by section.
         */
        private final View headerMainLayout;

        CellViewHolder(View headerLayout) {
            headerMainLayout = headerLayout;
        }
    }

    class HeaderViewHolder {
        /**
         * Both views get their text and alpha from updateSectionHeader.
         */
        private final TextView sectionTitle;
        private final TextView photoNumberTitle;

        HeaderViewHolder(TextView title, TextView number) {
            sectionTitle = title;
            photoNumberTitle = number;
        }
    }

}
