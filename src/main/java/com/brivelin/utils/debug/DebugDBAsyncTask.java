/*
 * Runs a COUNT(*) query on the items provider in the background for the first sync state passed to
 * execute, then writes the number into the text view on the UI thread.
 */
package com.brivelin.utils.debug;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.TextView;

import com.brivelin.model.ItemSyncState;
import com.brivelin.provider.BriveLinContract;

/**
 * Counts the items of the local DB that are in the given sync state and shows the count in a text
 * view.
 */
public class DebugDBAsyncTask extends AsyncTask<ItemSyncState, Void, Integer> {

	private final ContentResolver contentResolver;
	private final TextView countText;

	public DebugDBAsyncTask(ContentResolver contentResolver, TextView countText) {
		this.contentResolver = contentResolver;
		this.countText = countText;
	}

	@Override
	protected Integer doInBackground(ItemSyncState... states) {
		int count = 0;
		// Only states[0] is used, and it is matched by its numeric id against the upload-state
		// column.
		Cursor c = contentResolver.query(BriveLinContract.Items.CONTENT_URI, new String[] { "COUNT(*)" },
				BriveLinContract.Items.ITEM_STATE_UPLOAD + "=?", new String[] { String.valueOf(states[0].getId()) }, null);
		// A null cursor or an empty result leaves the count at 0; the cursor is closed in finally
		// either way.
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					count = c.getInt(0);
				}
			} finally {
				c.close();
			}
		}
		return count;
	}

	@Override
	protected void onPostExecute(Integer count) {
		countText.setText(String.valueOf(count));
	}
}
