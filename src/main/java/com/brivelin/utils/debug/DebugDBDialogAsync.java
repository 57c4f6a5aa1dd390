/*
 * Loads, in the background, the uploads in the single sync state passed to execute. Back on the UI
 * thread, it shows them in a list inside an alert dialog titled with the state and the count. One
 * UploadsListAdapter serves as both the list's adapter and its click listener, so a click is
 * handled with the same data the rows show.
 */
package com.brivelin.utils.debug;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.ListView;

import com.brivelin.model.ItemSyncState;
import com.brivelin.model.Upload;
import com.brivelin.sync.ServiceUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Loads the items of the local DB that are in the given sync state and lists them in a dialog over
 * the debug screen; a click on one opens it in the debug screen.
 */
public class DebugDBDialogAsync extends AsyncTask<ItemSyncState, Void, List<Upload>> {

	private static final String TAG = DebugDBDialogAsync.class.getSimpleName();

	private final InternalDebugActivity activity;
	private ItemSyncState state;

	public DebugDBDialogAsync(InternalDebugActivity activity) {
		this.activity = activity;
	}

	@Override
	protected List<Upload> doInBackground(ItemSyncState... states) {
		// Kept in a field so onPostExecute can put the state in the dialog title.
		state = states[0];
		return ServiceUtil.findItemsBySyncStates(TAG, activity.getContentResolver(), Arrays.asList(state));
	}

	@Override
	protected void onPostExecute(List<Upload> uploads) {
		// The screen may have been closed while the items were loading.
		if (activity.isFinishing()) {
			return;
		}
		ListView list = new ListView(activity);
		UploadsListAdapter adapter = new UploadsListAdapter(activity, uploads);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
		// The title is the state's toString followed by the upload count in parentheses, for
		// example two uploads give a title ending in (2).
		new AlertDialog.Builder(activity).setTitle(state + " (" + uploads.size() + ")").setView(list).show();
	}
}
