/*
 * Shows a dialog with no title whose whole content is one full-width ListView. The three-argument
 * constructor wires an adapter and a click listener into the list, while the other two leave it
 * with neither.
 */
package com.brivelin.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

class ShareListDialog extends Dialog{

	public ShareListDialog(Context context) {
		super(context);
		init(context);
	}

	public ShareListDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	public ShareListDialog(Context context, ListAdapter adapter, AdapterView.OnItemClickListener listener){
		super(context);
		init(context, adapter, listener);
	}

	private void init(Context context){
		init(context, null, null);
	}

	private void init(Context context, ListAdapter adapter, AdapterView.OnItemClickListener listener){
		// Android requires window features to be requested before content is set, so this call
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ViewGroup.LayoutParams layoutParams =
		        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		ListView lv = new ListView(context);
		lv.setLayoutParams(layoutParams);
		if(adapter != null)
			lv.setAdapter(adapter);
		if(listener != null)
			lv.setOnItemClickListener(listener);

		setContentView(lv, layoutParams);
	}

}
