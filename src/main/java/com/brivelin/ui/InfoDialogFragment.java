/*
 * Shows a dialog with details of one item: a list header holding its caption, creation time and
 * size, a model line filled by an asynchronous metatag request, and a list whose adapter loads
 * data for the item id. newInstance copies the item fields into the fragment arguments, so they
 * survive recreation and are read back when the view is built. While resumed, the fragment listens
 * for source and album cache updates and refreshes the adapter on each one.
 */
package com.brivelin.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.brivelin.db.DBCache;
import com.brivelin.db.DBCacheOnUpdateListener;
import com.brivelin.db.DBManager;
import com.brivelin.lib.R;
import com.brivelin.model.Item;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.responsehandler.ImageInfoResponseHandler;
import com.brivelin.ui.widget.ImageInfoDialogAdapter;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.utils.imageloader.BriveLinImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InfoDialogFragment extends SherlockDialogFragment {
	private static final String TAG = InfoDialogFragment.class.getSimpleName();

	private static final String ARGUMENT_SELECTED_ITEM_ID = "ARGUMENT_SELECTED_ITEM_ID";
	private static final String ARGUMENT_SELECTED_ITEM_CAPTION = "ARGUMENT_SELECTED_ITEM_CAPTION";
	private static final String ARGUMENT_SELECTED_ITEM_CREATED = "ARGUMENT_SELECTED_ITEM_CREATED";
	private static final String ARGUMENT_SELECTED_ITEM_DIMENTION_WIDTH = "ARGUMENT_SELECTED_ITEM_DIMENTION_WIDTH";
	private static final String ARGUMENT_SELECTED_ITEM_DIMENTION_HEIGHT = "ARGUMENT_SELECTED_ITEM_DIMENTION_HEIGHT";

	/**
	 * Full month name, two-digit day, year, then 12-hour time with the AM/PM marker.
	 */
	private static final String IMAGE_INFO_DATE_FORMAT = "MMMMM dd yyyy hh:mm aa";

	private ListView rootListView;
	private ImageInfoDialogAdapter imageInfoDialogAdapter;

	/**
	 * selectedItem must not be null; only its id, caption, creation time, width and height are
	 * kept, as arguments.
	 */
	static InfoDialogFragment newInstance(Item selectedItem) {

		Log.i(TAG, "Prepare InfoDialogFragment with Item: " + selectedItem);
		InfoDialogFragment fragment = new InfoDialogFragment();
		Bundle args = new Bundle();
		args.putLong(ARGUMENT_SELECTED_ITEM_ID, selectedItem.itemId);
		args.putString(ARGUMENT_SELECTED_ITEM_CAPTION, selectedItem.caption);
		args.putLong(ARGUMENT_SELECTED_ITEM_CREATED, selectedItem.created);
		args.putInt(ARGUMENT_SELECTED_ITEM_DIMENTION_WIDTH, selectedItem.width);
		args.putInt(ARGUMENT_SELECTED_ITEM_DIMENTION_HEIGHT, selectedItem.height);
		
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(SherlockDialogFragment.STYLE_NO_FRAME, com.brivelin.lib.R.style.Theme_Sherlock_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent; the dialog window supplies the container.
		View rootView = inflater.inflate(R.layout.dialogfragment_image_info, null);

		// init every view from the layout:
		initRootList(inflater, rootView);

		return rootView;
	}

	private void initRootList(LayoutInflater inflater, View rootView) {
		// The header is added here, before setAdapter below, which older ListView versions
		// require.
		rootListView = inflateListViewWithInfoHeader(inflater, rootView);

		long itemId = this.getArguments().getLong(ARGUMENT_SELECTED_ITEM_ID);
		imageInfoDialogAdapter = new ImageInfoDialogAdapter(getActivity(), itemId);

		rootListView.setAdapter(imageInfoDialogAdapter);
	}

	private ListView inflateListViewWithInfoHeader(LayoutInflater inflater, View rootView) {

		ListView rootListView = (ListView) rootView.findViewById(R.id.info_image_root_list);

		View header = inflater.inflate(R.layout.image_info_list_header, null, false);

		// Image Model from Metatags
		ImageInfoResponseHandler statusResponseHandler = new ImageInfoResponseHandler((PFTextView) header.findViewById(R.id.info_model));
		// The handler writes the model text into the header's info_model view when the reply
		// arrives; a new request starts each time the view is created.
		BriveLinRestClient.getItemMetatags(getArguments().getLong(ARGUMENT_SELECTED_ITEM_ID), statusResponseHandler);

		// Image caption
		PFTextView imageCaption = (PFTextView) header.findViewById(R.id.info_caption);

		String sCaption = getArguments().getString(ARGUMENT_SELECTED_ITEM_CAPTION);

		// A null or empty caption hides its view instead of leaving a blank line in the header.
		if (sCaption != null && sCaption.length() > 0) {
			imageCaption.setText(sCaption);
		} else {
			imageCaption.setVisibility(View.GONE);
		}

		// Image creation date
		long ldate = getArguments().getLong(ARGUMENT_SELECTED_ITEM_CREATED);

		// Locale.ENGLISH keeps the month name and AM/PM marker in English whatever the device
		// locale; the stored created value is read as milliseconds since the epoch.
		SimpleDateFormat oDateFormat = new SimpleDateFormat(IMAGE_INFO_DATE_FORMAT, Locale.ENGLISH);
		PFTextView imageDateInfo = (PFTextView) header.findViewById(R.id.info_date);
		imageDateInfo.setText(oDateFormat.format(new Date(ldate)));

		// Image dimensions of the original photo
		int width = getArguments().getInt(ARGUMENT_SELECTED_ITEM_DIMENTION_WIDTH);
		int height = getArguments().getInt(ARGUMENT_SELECTED_ITEM_DIMENTION_HEIGHT);
		PFTextView imageDimentionInfo = (PFTextView) header.findViewById(R.id.info_dimensions);
		imageDimentionInfo.setText(String.format(getString(R.string.info_dimensions), width, height));


		// Passing false as isSelectable makes the header rows non-clickable.
		rootListView.addHeaderView(header, null, false);

		return rootListView;
	}

	@Override
	public void onPause() {
		// Mirrors onResume, so the listener is attached only while the dialog is in the
		// foreground.
		DBCache cache = DBManager.getInstance().getDBCache();
		cache.removeUpdateListener(DBCache.CacheType.SOURCES, listener);
		cache.removeUpdateListener(DBCache.CacheType.ALBUMS, listener);
		
		BriveLinImageLoader.stop();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		
		DBCache cache = DBManager.getInstance().getDBCache();
		cache.addUpdateListener(DBCache.CacheType.SOURCES, listener);
		cache.addUpdateListener(DBCache.CacheType.ALBUMS, listener);

		// Refreshes once on resume to pick up cache changes missed while paused.
		imageInfoDialogAdapter.refreshData();
	}

	/**
	 * Listener for DB changes
	 */
	private DBCacheOnUpdateListener listener = new DBCacheOnUpdateListener() {

		@Override
		public void onUpdate() {
			// Fires for both SOURCES and ALBUMS updates, since the same listener is registered for
			// each.
			imageInfoDialogAdapter.refreshData();
		}
	};
}
