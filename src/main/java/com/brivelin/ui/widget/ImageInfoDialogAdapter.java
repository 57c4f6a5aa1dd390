/*
 * Merges up to two header rows and two sub-lists, the albums and the sources of one item, into a
 * single adapter. Resource flags decide which sections exist, and a disabled section gets an
 * EmptyAdapter with zero rows and no header. Positions run as album header, album rows, source
 * header, source rows. getItemViewType is the one place that maps a position to a section, and
 * getItem, getItemId and getView then shift the position into the sub-adapter's own index.
 * refreshData starts both database fetches, and each result replaces its section's rows and
 * redraws the whole list.
 */
package com.brivelin.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.brivelin.base.BriveLinApplication;
import com.brivelin.db.DBManager;
import com.brivelin.db.DBResultReceiver;
import com.brivelin.db.model.AlbumResultList;
import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.SourceResultList;
import com.brivelin.lib.R;
import com.brivelin.model.InfoEntry;
import com.brivelin.model.ItemInfo;
import com.brivelin.utils.imageloader.BriveLinImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageInfoDialogAdapter extends BaseAdapter {
    private static final String TAG = ImageInfoDialogAdapter.class.getSimpleName();

    /**
     * Type 0 marks positions past the end of the list; the count of 4 includes it, as
     * getViewTypeCount must cover every value getItemViewType returns.
     */
    private static final int UNDEFINED_VIEW_TYPE = 0;
    private static final int HEADER_VIEW_TYPE = 1;
    private static final int ALBUM_ROW_VIEW_TYPE = 2;
    private static final int SOURCE_ROW_VIEW_TYPE = 3;
    private static final int VIEW_TYPE_COUNT = 4;
    /**
     * Header titles in display order, album title first when both sections exist; its count is the
     * number of header rows.
     */
    private final ArrayAdapter<String> headersAdapter;
    private final boolean hasSources;
    private final boolean hasAlbums;
    private final EntryAdapter labelsAdapter;

    private long itemId;

    private final EntryAdapter sourcesAdapter;

    /**
     * Sections are fixed here. Each enabled sub-adapter starts in its loading state with one
     * placeholder row until refreshData delivers content.
     */
    public ImageInfoDialogAdapter(final Context context, long itemId) {
        this.itemId = itemId;

        final Resources res = context.getResources();
        hasAlbums = res.getBoolean(R.bool.has_albums);
        hasSources = res.getBoolean(R.bool.has_sources);
        final List<String> headers = new ArrayList<>();

        if (hasAlbums) {
            headers.add(res.getString(R.string.info_albums_title));
            labelsAdapter = new EntryAdapter(R.string.albums_empty_text, R.string.albums_loading_text);
        } else {
            labelsAdapter = new EmptyAdapter();
        }

        if (hasSources) {
            headers.add(res.getString(R.string.info_sources_title));
            sourcesAdapter = new EntryAdapter(R.string.sources_empty_text, R.string.sources_loading_text);
        } else {
            sourcesAdapter = new EmptyAdapter();
        }

        headersAdapter = new ArrayAdapter<String>(context, R.layout.simple_list_item, headers);
    }

    /**
     * With both sections enabled and nothing loaded yet: 2 headers + 1 placeholder + 1 placeholder
     * = 4 rows.
     */
    @Override
    public int getCount() {
        return headersAdapter.getCount() + labelsAdapter.getCount() + sourcesAdapter.getCount();
    }

    /**
     * Assumes the album section comes first. With both sections and 3 albums: 0 is a header, 1 to
     * 3 are album rows, 4 (3 + 1) is the second header, and 5 up to getCount() - 1 are source
     * rows. With only sources, the album count is 0, so every position after the header falls
     * through to the source branch.
     */
    @Override
    public int getItemViewType(int position) {
        final boolean isFirstHeader = position == 0 &&
            (hasAlbums || hasSources);
        final boolean isSecondHeader = position == labelsAdapter.getCount() + 1 &&
            hasAlbums && hasSources;
        final int viewType;

        if (isFirstHeader || isSecondHeader) {
            viewType = HEADER_VIEW_TYPE;
        } else if (position <= labelsAdapter.getCount()) {
            viewType = ALBUM_ROW_VIEW_TYPE;
        } else if (position < getCount()) {
            viewType = SOURCE_ROW_VIEW_TYPE;
        } else {
            viewType = UNDEFINED_VIEW_TYPE;
        }

        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public Object getItem(int position) {
        final int objViewType = getItemViewType(position);

        Object obj = null;
        switch (objViewType) {
            case HEADER_VIEW_TYPE: {
                // At most two headers exist, so any header position other than 0 is the second
                // one.
                obj = position == 0 ? headersAdapter.getItem(0) : headersAdapter.getItem(1);
                break;
            }
            case ALBUM_ROW_VIEW_TYPE: {
                // Subtracting the single album header gives the album index, e.g. position 1
                // becomes album 0.
                obj = labelsAdapter.getItem(position - 1);
                break;
            }
            case SOURCE_ROW_VIEW_TYPE: {
                obj = sourcesAdapter.getItem(position - sourceOffset());
                break;
            }
        }

        return obj;
    }

    /**
     * Index of the first source row: all header rows plus all album rows. With two headers and 3
     * albums, position 5 becomes source index 0.
     */
    private int sourceOffset() {
        return headersAdapter.getCount() + labelsAdapter.getCount();
    }

    @Override
    public long getItemId(int position) {
        final int objViewType = getItemViewType(position);

        // -1 is left only for positions past the end. Header ids are 0 and 1, and a placeholder
        // row resolves through EmptyInfoEntry, which reports id 0.
        long objId = -1;
        switch (objViewType) {
            case HEADER_VIEW_TYPE: {
                objId = position == 0 ? 0 : 1;
                break;
            }
            case ALBUM_ROW_VIEW_TYPE: {
                objId = labelsAdapter.getItem(position - 1).getId();
                break;
            }
            case SOURCE_ROW_VIEW_TYPE: {
                objId = sourcesAdapter.getItem(position - sourceOffset()).getId();
                break;
            }
        }

        return objId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final int objViewType = getItemViewType(position);

        switch (objViewType) {
            case HEADER_VIEW_TYPE: {
                // convertView is handed straight to the chosen adapter. This relies on the list
                // recycling views only within the same view type, because header rows and entry
                // rows use different layouts.
                view = position == 0? headersAdapter.getView(0, convertView, parent) : headersAdapter.getView(1, convertView, parent);
                break;
            }
            case ALBUM_ROW_VIEW_TYPE: {
                view = labelsAdapter.getView(position - 1, convertView, parent);
                break;
            }
            case SOURCE_ROW_VIEW_TYPE: {
                view = sourcesAdapter.getView(position - sourceOffset(), convertView, parent);
                break;
            }
        }

        return view;
    }

    /**
     * Results arrive through DBResultReceiver callbacks. Each callback casts the result to its
     * section's list type, replaces that section's rows, and notifies this merged adapter so
     * positions and view types are recomputed.
     */
    public void refreshData() {
        if (hasAlbums) {
            DBManager.getInstance().fetchAlbumsForItem(itemId, new DBResultReceiver() {
                @Override
                public void onReceiveResult(DBResult dbResult) {
                    // setContent notifies only the inner adapter; the next line notifies the
                    // observers of this merged adapter.
                    labelsAdapter.setContent((AlbumResultList) dbResult);
                    notifyDataSetChanged();
                }
            });
        }

        if (hasSources) {
            DBManager.getInstance().fetchSourcesForItem(itemId, new DBResultReceiver() {
                @Override
                public void onReceiveResult(DBResult dbResult) {
                    sourcesAdapter.setContent((SourceResultList) dbResult);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Stands in for a disabled section: it ignores content and always reports zero rows, so the
     * section adds no positions and its string ids are never shown.
     */
    private class EmptyAdapter extends EntryAdapter {
        public EmptyAdapter() {
            super(0, 0);
        }

        @Override
        public void setContent(List<? extends InfoEntry> content) {
            // Empty
        }

        @Override
        public int getCount() {
            return 0;
        }
    }

    /**
     * Lists one section's entries, or a single placeholder row when there are none. The
     * placeholder text starts as the loading string. The first setContent switches it to the empty
     * string for good, so an empty result reads as empty rather than still loading.
     */
    private class EntryAdapter extends BaseAdapter {
        private final int emptyTitleStringId;
        private List<? extends InfoEntry> items = Collections.emptyList();
        private int placeholderStringId;

        private EntryAdapter(int emptyTitleStringId, int loadingContentStringId) {
            this.emptyTitleStringId = emptyTitleStringId;
            this.placeholderStringId = loadingContentStringId;
        }

        public void setContent(List<? extends InfoEntry> content) {
            items = content;
            placeholderStringId = emptyTitleStringId;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Never 0: an empty list still yields the one placeholder row.
            return items.isEmpty() ? 1 : items.size();
        }

        @Override
        public InfoEntry getItem(int position) {
            InfoEntry item;

            // Covers the placeholder row. With no entries, position 0 is past the end, so an
            // EmptyInfoEntry with id 0 and empty text is returned instead of throwing.
            if (position >= items.size()) {
                Log.w(TAG, "Tried to get the position " + position +
                    ", but there are only " + items.size() + " covers");
                item = new EmptyInfoEntry();
            } else {
                item = items.get(position);
            }

            return item;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;

            // A fresh row is inflated only when no view is recycled, and the holder is kept as its
            // tag so reused rows skip the lookups. The checkbox is hidden once here and stays
            // hidden on reuse.
            if (view == null) {
                LayoutInflater inflater;
                inflater = (LayoutInflater) BriveLinApplication.getInstance()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_albums_listview, null, false);
                holder = prepareTag(view);
                holder.check.setVisibility(View.GONE);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The placeholder row shows a fixed icon and whichever loading or empty text is
            // current.
            if (items.isEmpty()) {
                holder.thumbnail.setImageResource(R.drawable.ic_menu_albums_inverted);
                holder.title.setText(placeholderStringId);
            } else {
                final InfoEntry item = getItem(position);
                holder.title.setText(item.getInfo());
                String itemCoverUri = BriveLinImageLoader.getValidCover(item);
                BriveLinImageLoader.displayImage(itemCoverUri, holder.thumbnail);
            }

            return view;
        }

        private ViewHolder prepareTag(final View view) {
            final PFTextView title = (PFTextView) view.findViewById(R.id.album_item_title);
            final CheckBox check = (CheckBox) view.findViewById(R.id.album_item_checkbox);
            final ImageView image = (ImageView) view.findViewById(R.id.album_item_imageview);

            final ViewHolder holder = new ViewHolder(image, title, check);
            view.setTag(holder);

            return holder;
        }

        private final class EmptyInfoEntry implements InfoEntry {
            @Override
            public String getName() {
                return "";
            }

            @Override
            public ItemInfo getItemsInfo() {
                return new ItemInfo(0,0,0,0);
            }

            @Override
            public String getInfo() {
                return "";
            }

            @Override
            public long getId() {
                return 0;
            }

            @Override
            public long getFallbackCoverGalleryId() {
                return 0;
            }
        }

        class ViewHolder {
            final ImageView thumbnail;
            final PFTextView title;
            final CheckBox check;

            ViewHolder(final ImageView thumbnailView,
                       final PFTextView textView, final CheckBox checkBox) {
                thumbnail = thumbnailView;
                title = textView;
                check = checkBox;
            }
        }
    }
}
