/*
 * Keeps two lists from the album cache: the full cached list and a filtered, sorted copy that
 * backs the grid. fetchItems pulls the cached albums and reapplies the last filter text. Filtering
 * then sorts with the current comparator and notifies the grid. This runs on construction, on
 * refreshData and on every ALBUMS cache update once the listener is registered. In edit mode each
 * tile shows a check mark, and switchSelection toggles album ids in a set that is keyed by id, so
 * selections survive re-sorting and re-filtering.
 */
package com.brivelin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivelin.db.DBCache;
import com.brivelin.db.DBCacheOnUpdateListener;
import com.brivelin.db.DBManager;
import com.brivelin.lib.R;
import com.brivelin.model.Label;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.utils.imageloader.BriveLinImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class AlbumAdapter extends BaseAdapter {
	private static final int SORT_BY_DATE = 0;
	private static final int SORT_BY_NAME = 1;
	private ArrayList<CharSequence> orderTitles;
	private final Context ctx;

	/**
	 * aAlbums is always its own list, never the same object as aOriginal, so filter can clear it
	 * without emptying the cached list.
	 */
	private List<Label> aAlbums = new ArrayList<Label>();
	private List<Label> aOriginal = new ArrayList<Label>();
	/**
	 * Ids rather than positions, so a selection still points at the same album after sorting or
	 * filtering moves it.
	 */
	private HashSet<Long> selectedItemsIds = new HashSet<Long>();
	
	// sort by time by default...
	private Comparator<Label> comparator = new TimeComparable();
	private boolean actionModeStartedFromLongClick = false;
	private LayoutInflater mInflater;
	/**
	 * Shared across getView calls; it refers to the holder of whichever row was bound last.
	 */
	private ViewHolder holder;
	private boolean bEditEnabled = false;
	/**
	 * Remembered so fetchItems can reapply the current filter whenever the cache changes.
	 */
	private String filterString="";

	public AlbumAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		this.ctx = ctx;
		// Index 0 and 1 line up with SORT_BY_DATE and SORT_BY_NAME, so a position picked from a
		// list built on these titles can be passed straight to setOrder.
		orderTitles = new ArrayList<CharSequence>();
		orderTitles.add(ctx.getString(R.string.album_by_date));
		orderTitles.add(ctx.getString(R.string.album_by_name));
		refreshData();
		
	}
	
	/**
	 * Each call should be matched by removeDBListeners so cache updates stop reaching this
	 * adapter.
	 */
	public void initDBListeners() {
		DBManager.getInstance().getDBCache().addUpdateListener(DBCache.CacheType.ALBUMS, listener);
		refreshData();
	}

	public void removeDBListeners() {
		DBManager.getInstance().getDBCache().removeUpdateListener(DBCache.CacheType.ALBUMS, listener);
	}

	private DBCacheOnUpdateListener listener = new DBCacheOnUpdateListener() {
		@Override
		public void onUpdate() {
			fetchItems();
		}
	};

	/**
	 * Shows the albums already cached at once, then asks the cache to reload; once initDBListeners
	 * has run, the listener re-fetches on each ALBUMS update.
	 */
	public void refreshData() {
		fetchItems();
		DBManager.getInstance().getDBCache().updateAlbumItems();
	}
	
	private void fetchItems() {
		aOriginal = DBManager.getInstance().getDBCache().getCachedAlbumItems();
		filter(filterString);
	}
	
	public boolean isActionModeStartedFromLongClick() {
		return actionModeStartedFromLongClick;
	}

	public void setActionModeStartedFromLongClick(
			boolean actionModeStartedFromLongClick) {
		this.actionModeStartedFromLongClick = actionModeStartedFromLongClick;
	}

	/**
	 * Returns a new list, so callers may change it freely; its order follows the hash set, not the
	 * grid.
	 */
	public List<Long> getSelectedItemsIds() {
		ArrayList<Long> selectedCollection = new ArrayList<Long>(selectedItemsIds.size());
		selectedCollection.addAll(selectedItemsIds);
		return selectedCollection;
	}
	
	/**
	 * Only swaps the comparator; callers must call sort() or filter() to reorder the grid. Any pos
	 * other than 0 or 1 keeps the current order.
	 */
	public void setOrder(int pos) {
		if (pos == SORT_BY_DATE) {
			comparator = new TimeComparable();
		} else if (pos == SORT_BY_NAME) {
			comparator = new NameComparable();
		}
	}
	
	public void sort() {
		Collections.sort(aAlbums, comparator);
		notifyDataSetChanged();
	}

	
	/**
	 * Leaving edit mode drops all selections so they do not reappear the next time edit mode
	 * starts.
	 */
	public void setEditMode(boolean enabled) {
		this.setbEditEnabled(enabled);
		if (!enabled) {
			clearSelection();
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return aAlbums.size();
	}

	@Override
	public Object getItem(int position) {
		return aAlbums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return aAlbums.get(position).getId();
	}
	
	/**
	 * Matching is a case-insensitive prefix test on the label: "Sum" matches "summer 2" but not
	 * "my summer". Null or empty text shows every cached album. The result is sorted before the
	 * grid is notified.
	 */
	public void filter(final String text) {
		aAlbums.clear();
		if (text == null || text.length() <= 0) {
			aAlbums = new ArrayList<Label>(aOriginal);
		} else {
			for (Label album : aOriginal) {
				if (album.label.toLowerCase(Locale.ENGLISH).startsWith(text.toLowerCase(Locale.ENGLISH)))
					aAlbums.add(album);

			}
		}
		sort();
		filterString = text;
		notifyDataSetChanged();
	}

	public ArrayList<CharSequence> getOrderTitles() {
		return orderTitles;
	}

	/**
	 * Toggles the album: HashSet.add returns false when the id is already present, and the id is
	 * then removed, so calling this twice for id 7 leaves it unselected.
	 */
	public void switchSelection(int position) {
		long itemId = getItemId(position);
		if(!selectedItemsIds.add(itemId))
			selectedItemsIds.remove(itemId);
		notifyDataSetChanged();
	}

	public boolean hasSelectedItemsIds() {
		return selectedItemsIds.size() != 0;
	}
	
	public void clearSelection() {
		selectedItemsIds.clear();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Child views are looked up only for newly inflated rows; recycled rows carry their holder
		// as the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_square_gridview,
					null);
			holder = new ViewHolder();
			holder.title = (PFTextView) convertView
					.findViewById(R.id.square_item_title);
			holder.count = (PFTextView) convertView
					.findViewById(R.id.square_item_count);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.square_header_title);
			holder.image = (ImageView) convertView
					.findViewById(R.id.square_item_imageview);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Label albumItem = aAlbums.get(position);

		holder.title.setText(albumItem.label);
		holder.count.setText(String.valueOf(albumItem.itemsInfo.itemCount));

		/*
		 * Edit Mode
		 */
		ImageView check = (ImageView) convertView.findViewById(R.id.item_album_check);        
		check.setVisibility(isbEditEnabled() ? View.VISIBLE : View.INVISIBLE);
		check.setClickable(false);
		if (isbEditEnabled()) {
			// State comes from the id set, so a recycled view always gets the image for its
			// current album.
			if (selectedItemsIds.contains(albumItem.getId())) {
				check.setImageResource(R.drawable.board_item_checked);            	
			} else {
				check.setImageResource(R.drawable.board_item_unchecked);
			}
		}
		
		String imageUrlThumb = BriveLinImageLoader.getValidCover(albumItem);
		BriveLinImageLoader.displayImage(imageUrlThumb, holder.image);
		return convertView;
	}

	/**
	 * Newest first: lastModified 200 sorts before 100 because compare returns -1 when o1 is
	 * larger.
	 */
	private class TimeComparable implements Comparator<Label> {
		@Override
		public int compare(Label o1, Label o2) {
			return (o1.itemsInfo.lastModified > o2.itemsInfo.lastModified) ? -1 : ((o1.itemsInfo.lastModified == o2.itemsInfo.lastModified) ? 0
					: 1);
		}

	}

	private class NameComparable implements Comparator<Label> {
		@Override
		public int compare(Label o1, Label o2) {
			// Case is ignored, so "apple" sorts before "Banana".
			return o1.label.compareToIgnoreCase(o2.label);
		}

	}
	
	class ViewHolder {
		private PFTextView title;
		private PFTextView count;
		private LinearLayout layout;
		private ImageView image;
	}

	public boolean isbEditEnabled() {
		return bEditEnabled;
	}

	public void setbEditEnabled(boolean bEditEnabled) {
		this.bEditEnabled = bEditEnabled;
	}
}
