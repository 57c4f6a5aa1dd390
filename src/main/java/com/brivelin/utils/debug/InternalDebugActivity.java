/*
 * Picks one of two layouts from the launch intent. When the debug type extra is IMAGE_VIEW, it
 * shows one item looked up by ITEM_ID in the items provider. Any other or missing value shows one
 * ItemSyncStateWidget per sync state, in enum order, and a clickable list of the uploads in every
 * state. The item view reads caption, upload state and local path from the provider and decodes
 * the local picture at a reduced size.
 */
package com.brivelin.utils.debug;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivelin.lib.R;
import com.brivelin.model.ItemSyncState;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.sync.ServiceUtil;
import com.brivelin.ui.widget.ItemSyncStateWidget;

import java.util.Arrays;

/**
 * Internal debug screen. Without a debug type it shows the count of items in each sync state and
 * the list of uploads in the local DB; with {@link DebugType#IMAGE_VIEW} it shows one item, named
 * by its backend id, with its picture.
 */
public class InternalDebugActivity extends SherlockActivity {

	private static final String TAG = InternalDebugActivity.class.getSimpleName();

	/**
	 * Keys of the launch intent extras read in onCreate.
	 */
	private static final String EXTRA_DEBUG_TYPE = "EXTRA_DEBUG_TYPE";
	private static final String EXTRA_IMAGE_VIEW_ITEM_ID = "EXTRA_IMAGE_VIEW_ITEM_ID";

	/** Largest side, in pixels, of the picture decoded for the item view. */
	private static final int IMAGE_MAX_SIDE = 1024;

	public enum DebugType {
		IMAGE_VIEW;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.debug_screen_title);

		// A missing extra yields null, which falls through to the sync-state screen.
		DebugType debugType = (DebugType) getIntent().getSerializableExtra(EXTRA_DEBUG_TYPE);
		if (debugType == DebugType.IMAGE_VIEW) {
			// With no item id extra the lookup uses 0.
			showItem(getIntent().getLongExtra(EXTRA_IMAGE_VIEW_ITEM_ID, 0));
		} else {
			showSyncStates();
		}
	}

	private void showSyncStates() {
		setContentView(R.layout.activity_internal_debug);

		LinearLayout states = (LinearLayout) findViewById(R.id.debug_sync_states);
		// Widgets are added in ItemSyncState.values() order, so a state's child index equals its
		// ordinal.
		for (ItemSyncState state : ItemSyncState.values()) {
			states.addView(new ItemSyncStateWidget(this, state));
		}

		ListView uploadsList = (ListView) findViewById(R.id.debug_uploads_list);
		// Every state is requested, so the list holds all uploads the helper returns for any
		// state.
		UploadsListAdapter adapter = new UploadsListAdapter(this,
				ServiceUtil.findItemsBySyncStates(TAG, getContentResolver(), Arrays.asList(ItemSyncState.values())));
		uploadsList.setAdapter(adapter);
		uploadsList.setOnItemClickListener(adapter);
	}

	private void showItem(long itemId) {
		setContentView(R.layout.activity_internal_debug_image);

		TextView info = (TextView) findViewById(R.id.debug_image_info);
		Cursor c = getContentResolver().query(BriveLinContract.Items.CONTENT_URI,
				new String[] { BriveLinContract.Items.ITEM_CAPTION, BriveLinContract.Items.ITEM_STATE_UPLOAD, BriveLinContract.Items.ITEM_LOCAL_PATH },
				BriveLinContract.Items.ITEM_ID + "=?", new String[] { String.valueOf(itemId) }, null);
		// With no cursor the info text keeps whatever the layout set.
		if (c == null) {
			return;
		}
		try {
			// An unknown id is reported in the info text rather than leaving the screen blank.
			if (!c.moveToFirst()) {
				info.setText("No item " + itemId);
				return;
			}
			// Column indexes follow the projection order: 0 caption, 1 upload state id, 2 local
			// path.
			String localPath = c.getString(2);
			info.setText(itemId + " " + c.getString(0) + " " + ItemSyncState.fromId(c.getInt(1)) + "\n" + localPath);
			// Without a local path only the text is shown.
			if (localPath != null) {
				((ImageView) findViewById(R.id.debug_image)).setImageBitmap(decodeSampled(localPath));
			}
		} finally {
			c.close();
		}
	}

	/** Decodes the picture at the given path, halved until its largest side fits IMAGE_MAX_SIDE. */
	private static Bitmap decodeSampled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// The sample size stays a power of two; a 4000 by 3000 picture tries 4000 and 2000, then
		// stops at 4 because 1000 is within 1024.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > IMAGE_MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		// The second decode allocates the downsampled bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
