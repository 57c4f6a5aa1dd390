/*
 * Binds cursor rows of chronicle items to square photo cells in a grid and can append a trailing
 * 'show more' cell when the section holds more photos than are loaded. The number of positions
 * comes from the BoardSection counters, while photo content comes from the cursor, so positions
 * the cursor does not cover get blank cells. A tap either opens a photo through a local broadcast
 * or, in edit or quick-edit mode, toggles its local database id in a selection set. Selection,
 * edit state and the ids present in the current cursor are shared adapter state. Edit-mode queries
 * and selection changes through add and remove report false while no valid cursor is attached.
 */
package com.brivelin.ui.board.widget;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brivelin.base.BriveLinApplication;
import com.brivelin.db.DBManager;
import com.brivelin.db.DBUtils;
import com.brivelin.db.model.BoardType;
import com.brivelin.lib.R;
import com.brivelin.model.BoardSection;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.board.EditableBoardFragment;
import com.brivelin.utils.Utils;
import com.brivelin.utils.imageloader.BriveLinImageLoader;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Display Collection of chronicle items on the Collections Section of the Board
 */
class ChronicleCellAdapter extends CursorAdapter implements EditableBoardAdapter {

    /**
     * Special value that represents the 'Show more' button item id
     */
    private static final long SHOW_MORE_ITEM_ID = Long.MIN_VALUE;

    /**
     * View types
     */
    private static final int VIEW_TYPE_PHOTO = 0, VIEW_TYPE_MORE_BUTTON = 1;

    /**
     * Total number of view types
     */
    private static final int VIEW_TYPE_COUNT = 2;

    /**
     * Local database ids picked by the user; they survive cursor swaps and are cleared only by
     * recycle, resetItemsSelection or setSelectedLocalDbIds.
     */
    private final Set<Long> selectedItemsIds;

    /**
     * Local database ids of the rows in the current cursor; starts empty, is rebuilt when a
     * different non-null cursor is swapped or changed in, and gates tryAddSelectedLocalDbId.
     */
    private final Set<Long> itemsIds;

    /**
     * Set through setLoading; while true the show-more cell shows its spinner instead of the
     * button.
     */
    private boolean isLoading = false;

    /**
     * Side length given to each photo image view, used for both width and height.
     */
    private int imageWidth;
    private LayoutInflater inflater;
    private BoardSection boardSection;

    private EditMode editModeState = EditMode.OFF;
    /**
     * Starts true and becomes false whenever setBoardSection gets past its early returns; recycle
     * sets it back to true.
     */
    private boolean isRecycled = true;

    public boolean isRecycled() {
        return isRecycled;
    }

    /**
     * Try to add local database id to a set.
     * Will not add if this id doesn't exist in current collection
     * @param photoLocalDbId local database id of the photo
     */
    public boolean tryAddSelectedLocalDbId(long photoLocalDbId) {
        // Returns true only when a valid cursor is attached, the id is one of its rows and it was
        // not already selected; for example, an id absent from itemsIds returns false and leaves
        // the selection untouched.
        boolean wasItemAdded = false;
        if (hasData()) {
            if (itemsIds.contains(photoLocalDbId)) {
                wasItemAdded = addSelectedLocalDbId(photoLocalDbId);
            }
        }
        return wasItemAdded;
    }

    public void setSelectedLocalDbIds(List<Long> selectedLocalDbIds) {
        // Replaces the whole selection without checking the ids against the current cursor and
        // without requiring data.
        selectedItemsIds.clear();
        selectedItemsIds.addAll(selectedLocalDbIds);
    }

    @Override
    public boolean isInEditMode() {
        // Without a valid cursor this is false whatever editModeState holds; ON and QUICK_EDIT
        // both count as editing.
        return hasData() ? (editModeState == EditMode.ON || isQuickEditMode()) : false;
    }

    public boolean hasData() {
        return mDataValid && getCursor()!=null;
    }

    @Override
    public void setEditMode(boolean isEditMode) {
        // Turning on only moves OFF to ON, so an active QUICK_EDIT stays; turning off clears both
        // ON and QUICK_EDIT.
        if (isEditMode) {
            if (EditMode.OFF == editModeState) {
                editModeState = EditMode.ON;
            }
        } else if (EditMode.ON == editModeState || EditMode.QUICK_EDIT == editModeState) {
            editModeState = EditMode.OFF;
        }
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setBoardSection(BoardSection boardSection) {
        // An equal section is a no-op and null over null changes nothing; null over an existing
        // section recycles the adapter first, clearing selection, ids and cursor.
        if (this.boardSection == null) {
            if (boardSection == null) {
                return;
            }
        } else {
            if (boardSection == null) {
                recycle();
            } else if (this.boardSection.equals(boardSection)) {
                return;
            }
        }
        isRecycled = false;
        this.boardSection = boardSection;
    }

    public void setEditState(EditMode editMode) {
        // Sets the state directly, bypassing the transition rules of setEditMode and
        // startQuickEditMode.
        editModeState = editMode;
    }

    public BoardSection getBoardSection() {
        return boardSection;
    }

    public ChronicleCellAdapter(Context context, int imageWidth, EditMode editMode) {
        this(context, imageWidth, (BoardSection) null, editMode);
    }

    public ChronicleCellAdapter(Context context, int imageWidth, Cursor data, EditMode editMode) {
        // Passing false turns off automatic requery; itemsIds stays empty after construction and
        // is filled only by the swapCursor and changeCursor overrides.
        super(context, data, false);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedItemsIds = new HashSet<Long>();
        itemsIds = new TreeSet<Long>();
        this.imageWidth = imageWidth;
        this.editModeState = editMode;
    }

    public ChronicleCellAdapter(Context context, int imageWidth, BoardSection section, EditMode editMode) {
        this(context, imageWidth, (Cursor) null, editMode);
        this.boardSection = section;
    }

    public void recycle() {
        // Selection and itemsIds are cleared explicitly because swapCursor(null) below leaves
        // itemsIds as it is.
        isRecycled = true;
        resetItemsSelection();
        itemsIds.clear();
        boardSection = null;
        swapCursor(null);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        BoardGridViewCell photoCellView = (BoardGridViewCell) inflater.inflate(R.layout.item_board_cell_body, null);
        photoCellView.setSquare(true);

        AdapterViewHolder adapterHolder = new AdapterViewHolder((ImageView) photoCellView.findViewById(R.id.item_board_cell_body_imageview));
        adapterHolder.photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The cell's tag holds an AdapterViewHolder and the photo view's own tag holds a
        // PhotoViewHolder, so click handlers that only receive the ImageView can still reach the
        // check overlay.
        photoCellView.setTag(adapterHolder);

        adapterHolder.photoImage.setTag(new PhotoViewHolder((ImageView) photoCellView.findViewById(R.id.item_board_cell_body_check),
                                                             photoCellView.findViewById(R.id.item_board_cell_body_check_background)));

        return photoCellView;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        final AdapterViewHolder holder = (AdapterViewHolder) view.getTag();
        final PhotoViewHolder photoViewHolder = (PhotoViewHolder)holder.photoImage.getTag();
        final Item item = DBUtils.parseItemFromCursor(cursor);
        // In edit mode the check overlay shows only for fully synced items and is marked from the
        // selection set; a tap toggles selection and long press is removed.
        if (isInEditMode()) {
            if (item.uploadState != ItemSyncState.FULLY_SYNCED) {
                photoViewHolder.checkBackground.setVisibility(View.GONE);
            } else {
                photoViewHolder.checkBackground.setVisibility(View.VISIBLE);
                photoViewHolder.checkBackground.setSelected(hasSelectedLocalDbId(item.localDbID));
            }

            holder.photoImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    selectPhoto((ImageView)view, item);
                }
            });
            holder.photoImage.setOnLongClickListener(null);
        } else {
            // Outside edit mode a tap opens the photo and a long press toggles its selection,
            // returning false so the long press is not reported as consumed.
            photoViewHolder.checkBackground.setVisibility(View.GONE);

            holder.photoImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    openPhoto((ImageView) view, item);
                }
            });
            holder.photoImage.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    selectPhoto((ImageView) view, item);
                    return false;
                }
            });
        }
        // Clearing the bitmap first keeps a recycled cell from showing its previous photo.
        holder.photoImage.setImageBitmap(null);
        BriveLinImageLoader.setupImageViewSize(holder.photoImage, imageWidth, imageWidth);
        // The thumbnail source depends on whether the item is fully synced, with the local path
        // and gallery id passed alongside the item id.
        String url = BriveLinImageLoader.getValidURLThumbnail(item.itemId,
                                                               item.uploadState == ItemSyncState.FULLY_SYNCED,
                                                               item.localPath,
                                                               String.valueOf(item.galleryID));
        BriveLinImageLoader.displayImage(url, holder.photoImage);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor prevCursor = super.swapCursor(newCursor);
        // Rebuilds itemsIds only for a non-null cursor that differs from the previous one;
        // swapping in null keeps the old ids.
        if (newCursor!=null && !newCursor.equals(prevCursor)) {
            itemsIds.clear();
            DBUtils.putItemLocalIdFromCursor(itemsIds, newCursor);
        }
        return prevCursor;
    }

    @Override
    public void changeCursor(Cursor newCursor) {
        // The previous cursor is read before super.changeCursor replaces it; read afterwards, the
        // comparison would be against the new cursor itself.
        Cursor previousCursor = getCursor();
        if (newCursor!=null && !newCursor.equals(previousCursor)) {
            itemsIds.clear();
            DBUtils.putItemLocalIdFromCursor(itemsIds, newCursor);
        }
        super.changeCursor(newCursor);
    }

    private void selectPhoto(ImageView photoImage, final Item item) {
        Context context = BriveLinApplication.getInstance().getApplicationContext();

        // Unsynced items cannot be selected and only produce a toast.
        if (item.uploadState != ItemSyncState.FULLY_SYNCED) {
            Toast.makeText(context, R.string.not_uploaded_yet, Toast.LENGTH_LONG).show();
        } else {
            MixpanelProvider.getAndroid(context).trackEvent("chronicle_photo_selected");

            PhotoViewHolder photoViewHolder = (PhotoViewHolder)photoImage.getTag();

            View checkBackground = photoViewHolder.checkBackground;
            // Toggle: add succeeds for an unselected id and checks the overlay, while an already
            // selected id makes add return false, so it is removed and the overlay unchecked. For
            // example, the first tap on id 7 selects it and the second deselects it.
            boolean wasAdded = addSelectedLocalDbId(item.localDbID);

            checkBackground.setSelected(wasAdded);
            if (!wasAdded) {
                removeSelectedLocalDbId(item.localDbID);
            }
        }
    }

    private void openPhoto(ImageView photoImage, final Item item) {
        Context context = BriveLinApplication.getInstance().getApplicationContext();

        MixpanelProvider.getAndroid(context).trackEvent("chronicle_photo_click");

        // The photo viewer receives everything through the broadcast extras: the serialized item,
        // the items content URI and the current thumbnail width.
        Bundle parameters = new Bundle();
        parameters.putString("com.brivelin.android.INTENT_EXTRA_VIEW_TYPE", "intent_extra_view_photo_view");
        parameters.putSerializable("extra_image_item", item);
        parameters.putString("extra_image_uri", BriveLinContract.Items.CONTENT_URI.toString());
        parameters.putInt("extra_thumb_width", photoImage.getWidth());

        Utils.sendLocalBroadcast(context, "com.brivelin.android.INTENT_ACTION_OPEN_VIEW", parameters);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        // Show-more cells keep a ShowMoreViewHolder in their tag; two view types keep recycled
        // photo and show-more views apart, and setupShowMoreButton refreshes the button on every
        // call.
        if (isPhotoView(position)) {
            result = getGridPhotoCell(position, convertView, parent);
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_board_chronicle_showmore_subcell, null);
                ShowMoreViewHolder holder = new ShowMoreViewHolder((Button) convertView.findViewById(R.id.item_board_chronicle_cell_showmore_button),
                                                                   (ProgressBar) convertView.findViewById(R.id.board_cellview_loading));
                convertView.setTag(holder);
            }
            setupShowMoreButton((ShowMoreViewHolder)convertView.getTag());
            result = convertView;
        }
        return result;
    }

    private View getGridPhotoCell(int position, View convertView , ViewGroup parent) {
        // Positions covered by cursor rows go through CursorAdapter.getView; positions beyond
        // them, which getCount can include through the section counter, get an empty photo cell,
        // either new or reset from convertView.
        return hasData() && position < getDataCount() ? super.getView(position, convertView, parent) : (convertView == null ? newView(mContext, getCursor(), parent) : resetView(convertView));
    }

    private View resetView(View convertView) {
        // Clears the image and hides and unchecks the overlay so a recycled cell shows nothing
        // from its previous row.
        ImageView photoImage = ((AdapterViewHolder)convertView.getTag()).photoImage;
        photoImage.setImageBitmap(null);
        PhotoViewHolder photoViewHolder = (PhotoViewHolder)photoImage.getTag();
        photoViewHolder.checkBackground.setVisibility(View.GONE);
        photoViewHolder.checkBackground.setSelected(false);
        return convertView;
    }

    private void setupShowMoreButton(ShowMoreViewHolder viewHolder) {
        // While loading only the spinner shows; otherwise, with data, the button is visible when
        // the cursor holds fewer rows than the section total and at least one photo remains by the
        // section counter.
        if (isLoading) {
            viewHolder.showMoreButton.setVisibility(View.GONE);
            viewHolder.loadingSpinner.setVisibility(View.VISIBLE);
        } else {
            viewHolder.loadingSpinner.setVisibility(View.GONE);
            if (hasData()) {
                // A fresh listener is bound on each refresh so it carries the current section and
                // holder.
                viewHolder.showMoreButton.setOnClickListener(new MoreButtonClickListener(boardSection, viewHolder));
                int visibility = View.GONE;
                if (getDataCount() < boardSection.getTotalPhotos()) {
                    visibility = View.VISIBLE;
                }
                String message;
                // Example: 40 total and 30 counted gives 10 and the plural title; 39 counted gives
                // the one-more title; 40 or more counted hides the button with empty text.
                int photosLeft = (boardSection.getTotalPhotos() - boardSection.getActualPhotoCounter());
                Context context = BriveLinApplication.getInstance().getApplicationContext();
                if (photosLeft > 1) {
                    message = context.getString(R.string.chronicle_showmore_title, photosLeft);
                } else if (1 == photosLeft) {
                    message = context.getString(R.string.chronicle_show_one_more_title);
                } else {
                    message = "";
                    visibility = View.GONE;
                }
                viewHolder.showMoreButton.setVisibility(visibility);
                viewHolder.showMoreButton.setText(message);
            } else {
                viewHolder.showMoreButton.setVisibility(View.GONE);
            }
        }
    }

    private int getDataCount() {
        // Cursor row count from CursorAdapter, unlike the overridden getCount that can add the
        // show-more slot.
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        // The show-more position has no backing row, so it yields null.
        return isPhotoView(position) ? super.getItem(position) : null;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions rather than database ids, so they are not stable across data changes.
        return false;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The show-more cell reuses the regular getView for drop-downs.
        return isPhotoView(position) ? super.getDropDownView(position, convertView, parent) : getView(position, convertView, parent);
    }

    private boolean isPhotoView(int position) {
        return getItemViewType(position) == VIEW_TYPE_PHOTO;
    }

    @Override
    public long getItemId(int position) {
        // Long.MIN_VALUE cannot collide with photo ids, which are non-negative positions.
        return isPhotoView(position) ? position : SHOW_MORE_ITEM_ID;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // Requires a non-null boardSection. Only the last position becomes the show-more cell, and
        // only when the section's max item count is below its total photos; for example, count 26,
        // max 25 and total 40 make position 25 the button.
        int count = this.getCount();
        boolean hasMore = boardSection.getMaxItemsCount() < boardSection.getTotalPhotos();
        if (count > 0 && hasMore && (position == count - 1)) {
            type = VIEW_TYPE_MORE_BUTTON;
        } else {
            type = VIEW_TYPE_PHOTO;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getCount() {
        // The size comes from the section counter, not the cursor, and is 0 without a section.
        int counter = 0;
        if (boardSection != null) {
            counter = boardSection.getActualPhotoCounter();
            int itemsChunkSize = DBManager.getInstance().getDBCache().getItemsChunkSize(BoardType.CHRONICLE);
            // The extra slot is added only when photos remain and the counter is not a whole
            // multiple of the chunk size; with chunk 10 and total 40, counter 25 gives 26 and
            // counter 20 stays 20.
            if (counter < boardSection.getTotalPhotos() && counter % itemsChunkSize != 0) {
                // Add one for show more button
                counter++;
            }
        }
        return counter;
    }

    @Override
    public boolean isQuickEditMode() {
        // Without a valid cursor quick edit is reported off even if editModeState is QUICK_EDIT.
        return hasData() ? EditMode.QUICK_EDIT == editModeState : false;
    }

    /**
     * BriveLinBoard Editable Adapter
     */

    @Override
    public List<Long> getSelectedLocalDbIds() {
        List<Long> result;
        // Returns a new list, so callers cannot change the selection through it; it is empty
        // without data even if ids are still selected, and its order follows HashSet iteration.
        if (!hasData()) {
            result = new LinkedList<Long>();
        } else {
            result = new ArrayList<Long>(selectedItemsIds.size());
            result.addAll(selectedItemsIds);
        }
        return result;
    }

    @Override
    public boolean addSelectedLocalDbId(Long itemId) {
        // Returns false without data or when the id is already selected; selectPhoto relies on
        // this to detect the toggle.
        return !hasData() ? false: selectedItemsIds.add(itemId);
    }

    @Override
    public boolean removeSelectedLocalDbId(Long itemId) {
        return !hasData() ? false : selectedItemsIds.remove(itemId);
    }

    @Override
    public void startQuickEditMode(EditableBoardFragment boardFragment) {
        // The fragment argument is not used.
        startQuickEditMode();
    }

    public void startQuickEditMode() {
        // Quick edit starts only from OFF; an active ON mode is left as is.
        if (EditMode.OFF == editModeState) {
            editModeState = EditMode.QUICK_EDIT;
        }
    }

    @Override
    public boolean hasSelectedLocalDbId(Long itemId) {
        // Unlike add and remove, this and hasSelectedItems do not depend on hasData.
        return selectedItemsIds.contains(itemId);
    }

    @Override
    public void resetItemsSelection() {
        selectedItemsIds.clear();
    }

    @Override
    public boolean hasSelectedItems() {
        return selectedItemsIds.size() > 0;
    }

    private class AdapterViewHolder {
        final ImageView photoImage;
        private AdapterViewHolder(ImageView photoImage) {
            this.photoImage = photoImage;
        }
    }

    /**
     * Stored as the tag of the photo ImageView, linking it to the check views of the same cell.
     */
    private class PhotoViewHolder {
        final ImageView checkImage;
        final View checkBackground;
        private PhotoViewHolder(ImageView checkImage, View checkBackground) {
            this.checkImage = checkImage;
            this.checkBackground = checkBackground;
        }
    }

    private class ShowMoreViewHolder {
        final Button showMoreButton;
        final ProgressBar loadingSpinner;
        public ShowMoreViewHolder(Button showMoreButton, ProgressBar loadingSpinner) {
            this.showMoreButton = showMoreButton;
            this.loadingSpinner = loadingSpinner;
        }
    }

    /**
     * Holds the section and holder from the refresh that created it.
     */
    private class MoreButtonClickListener implements View.OnClickListener {

        BoardSection item;
        ShowMoreViewHolder holder;
        public MoreButtonClickListener(BoardSection item, ShowMoreViewHolder holder) {
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Spinner and button are toggled directly on the views; isLoading is left to
            // setLoading, so a later refresh of this cell follows that flag instead.
            boolean isLoadingMoreItems = requestAdditionalItemsToShow();
            if (isLoadingMoreItems) {
                holder.loadingSpinner.setVisibility(View.VISIBLE);
                holder.showMoreButton.setVisibility(View.GONE);
            } else {
                holder.loadingSpinner.setVisibility(View.GONE);
                holder.showMoreButton.setVisibility(View.VISIBLE);
            }
        }

        boolean requestAdditionalItemsToShow() {
            DBManager dbManager = DBManager.getInstance();
            return dbManager.getDBCache().requestAdditionalItemsForSection(BoardType.CHRONICLE, item, true);
        }
    }
}
