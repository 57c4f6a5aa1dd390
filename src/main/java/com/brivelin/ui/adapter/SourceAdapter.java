/*
 * Grid adapter for content sources held in the database cache; it also feeds a navigation
 * adapter's item list. fetchItems pulls the cached sources, rebuilds the navigation entries as an
 * all-sources label followed by each source name, and notifies the grid. It runs on refreshData
 * and on each SOURCES cache update once initDBListeners has registered the listener. Each tile
 * takes one of three looks depending on the source's name, id and item info.
 */
package com.brivelin.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBCache;
import com.brivelin.db.DBCacheOnUpdateListener;
import com.brivelin.db.DBManager;
import com.brivelin.lib.R;
import com.brivelin.model.Source;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.utils.Utils;
import com.brivelin.utils.imageloader.BriveLinImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SourceAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater mInflater;
	private List<Source> aSources = new ArrayList<Source>();
	/**
	 * Receives the source names; navigation position p matches aSources index p-1 because position
	 * 0 is the all-sources entry.
	 */
	private NavAdapter navAdapter;

	public SourceAdapter(Context ctx, NavAdapter navAdapter) {
		this.ctx = ctx;
		this.navAdapter = navAdapter;
		this.mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return aSources.size();
	}

	@Override
	public Object getItem(int position) {
		return aSources.get(position);
	}

	@Override
	public long getItemId(int position) {
		return aSources.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call and convertView is not reused, so no row state
		// carries over between rows.
		View view = mInflater.inflate(R.layout.item_square_gridview, null);
		PFTextView title = (PFTextView) view.findViewById(R.id.square_item_title);
		ImageView image = (ImageView) view.findViewById(R.id.square_item_imageview);
		PFTextView count = (PFTextView) view.findViewById(R.id.square_item_count);
		LinearLayout layoutHeader = (LinearLayout) view.findViewById(R.id.square_header_title);
		title.setText(Utils.capitalize(aSources.get(position).getName()));
		RelativeLayout.LayoutParams paramsCount = (RelativeLayout.LayoutParams) layoutHeader
				.getLayoutParams();
		// Margins are in pixels, so the bottom margin of 10 is not scaled for screen density.
		paramsCount.setMargins(0, 0, 0, 10);
		layoutHeader.setLayoutParams(paramsCount);

		Source sourceItem = aSources.get(position);
		// A source named "facebook" whose id is -2 or that has no items gets a solid brand-colored
		// tile with no image, no count and a transparent header bar.
		if ("facebook".equals(sourceItem.getName()) && (sourceItem.getId() == -2L || sourceItem.getItemsInfo().getItemCount() == 0)) {
			// facebook source without items: plain colored tile
			image.setBackgroundColor(ctx.getResources().getColor(R.color.color_facebook));
			image.setImageDrawable(null);
			count.setVisibility(View.GONE);
			layoutHeader.setBackgroundColor(Color.TRANSPARENT);
		} else if (sourceItem.getId() == BriveLinCentral
				.getMySourceId() && (sourceItem.getItemsInfo().getItemCount() == 0
					|| sourceItem.getItemsInfo().getNewestItem() == -1)) {
			// The app's own source, identified by BriveLinCentral.getMySourceId, gets the bundled
			// default drawable and no count when it has no items or its newest item is -1.
			Drawable drawable = ctx.getResources().getDrawable(R.drawable.android_source_default);
			image.setImageDrawable(drawable);
			count.setVisibility(View.GONE);
		} else {
			// Every other source shows its count and a thumbnail of its newest item; the second
			// argument tells the loader whether any items exist.
			count.setText(String.valueOf(aSources.get(position).getItemsInfo()
					.getItemCount()));

			String imageUrlThumb = BriveLinImageLoader.getValidURLThumbnail(
					aSources.get(position).getItemsInfo().getNewestItem(),
					aSources.get(position).getItemsInfo().getItemCount() != 0,
					null, null);
			
			BriveLinImageLoader.displayImage(imageUrlThumb, image);
		}
		return view;
	}

	/**
	 * Each call should be matched by removeDBListeners so cache updates stop reaching this
	 * adapter.
	 */
	public void initDBListeners() {
		DBManager.getInstance().getDBCache()
				.addUpdateListener(DBCache.CacheType.SOURCES, listener);
		refreshData();
	}

	public void removeDBListeners() {
		DBManager.getInstance().getDBCache()
				.removeUpdateListener(DBCache.CacheType.SOURCES, listener);
	}

	private DBCacheOnUpdateListener listener = new DBCacheOnUpdateListener() {
		@Override
		public void onUpdate() {
			fetchItems();
		}
	};

	/**
	 * Shows the sources already cached at once, then asks the cache to reload.
	 */
	public void refreshData() {
		fetchItems();
		DBManager.getInstance().getDBCache().updateSourceItems();
	}
	
	private void fetchItems() {
		aSources = DBManager.getInstance().getDBCache().getCachedSourceItems();
		ArrayList<CharSequence> sources = new ArrayList<CharSequence>(
				aSources.size());
		String allSources = ctx.getString(R.string.sources_all_sources);

		// The all-sources label always comes first, so two cached sources give three navigation
		// entries.
		sources.add(allSources);
		for (Source source : aSources) {
			sources.add(Utils.capitalize(source.getName()));
		}
		// setItems sends one change notification to the navigation list when its notify flag is
		// on.
		navAdapter.setItems(sources);
		notifyDataSetChanged();
	}

}
