/*
 * ArrayAdapter for a navigation list whose rows use the android.R.id.text1 view. By default every
 * row's text is replaced by one fixed header string, and getViewCaption is the hook subclasses
 * override to vary it. setItems replaces the whole list with a single change notification. initTag
 * builds the per-view holder in two steps so subclasses can supply a larger holder type.
 */
package com.brivelin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class NavAdapter extends ArrayAdapter<CharSequence> {

	private String header;
	private boolean mNotifyOnChange;

	public NavAdapter(Context context, int textViewResourceId, List<CharSequence> objects, String header) {
		super(context, textViewResourceId, android.R.id.text1, objects);
		setNotifyOnChange(true);
		this.header = header;
	}

	@Override
	public int getCount() {
	    // A NullPointerException from the base count is reported as zero rows.
	    int count = 0;
		try {
            count = super.getCount();
        } catch (NullPointerException e) {
        }
	    return count;
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base call already writes the item's text into text1; the caption set below
		// overwrites it.
		View view = super.getView(position, convertView, parent);
		if (view != null) {
			NavAdapterViewHolder holder = (NavAdapterViewHolder) view.getTag();
			if (holder == null) {
				holder = initTag(view);
				view.setTag(holder);
			}
			holder.headerCaption.setText(getViewCaption(position));

		}
		return view;
	}

	public CharSequence getViewCaption(int position) {
		return header;
	}

	@Override
	public void setNotifyOnChange(boolean notifyOnChange) {
		// Stored here so setItems can restore the caller's setting after turning notifications
		// off.
		mNotifyOnChange = notifyOnChange;
		super.setNotifyOnChange(notifyOnChange);
	}

	public void setItems(List<CharSequence> list) {
		// Off so that clear and each add do not each refresh the list; a single notify follows at
		// the end if notifications are enabled.
		super.setNotifyOnChange(false);
		clear();
		for (CharSequence caption : list)
			add(caption);
		super.setNotifyOnChange(mNotifyOnChange);
		if (mNotifyOnChange)
			this.notifyDataSetChanged();
	}

	/************************************************************************************/
	/** View Holder **/
	/************************************************************************************/

	protected NavAdapterViewHolder initTag(View v) {
		// Creates the base holder; subclasses override this to pass their own holder type into
		// initTag(View, holder).
		NavAdapterViewHolder holder = new NavAdapterViewHolder();
		holder = initTag(v, holder);
		return holder;
	}

	protected NavAdapterViewHolder initTag(View v, NavAdapterViewHolder holder) {
		holder.headerCaption = (TextView) v.findViewById(android.R.id.text1);
		return holder;
	}

	protected class NavAdapterViewHolder {
		protected TextView headerCaption;

		public NavAdapterViewHolder(TextView headerCaption) {
			super();
			this.headerCaption = headerCaption;
		}

		public NavAdapterViewHolder() {
			super();
		}

	}

}
