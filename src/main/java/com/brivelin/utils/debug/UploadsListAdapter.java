/*
 * Shows each Upload as a horizontal row of five fixed-width text columns and, on a click, opens
 * InternalDebugActivity in image-view mode for that row's item id. getView builds a row and its
 * ViewHolder once, keeps the holder as the row's tag, and on recycled rows only refills the texts.
 * The click handler works only when this adapter is also set as the list's item click listener.
 */
package com.brivelin.utils.debug;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.brivelin.lib.R;
import com.brivelin.model.Item;
import com.brivelin.model.Upload;
import com.brivelin.ui.widget.PFTextView;

import java.util.List;

class UploadsListAdapter extends ArrayAdapter<Upload> implements AdapterView.OnItemClickListener {

	/**
	 * Standard constructor.
	 */
	public UploadsListAdapter(Context context, List entries) {
		
		// Passing zero to specify that we don't support a constant layout
		super( context, 0, entries );
	}

	/** @inheritDoc 
	 * 
	 * When an item is clicked, open the debug image view for it
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the same list that getView reads, so the click opens the row that
		// was shown.
		Upload currentEntry = getItem( position );
		Context context = getContext();
		// The enum goes into the intent as a Serializable extra, and the item id is that upload's
		// item id.
		context.startActivity( new Intent( context, InternalDebugActivity.class )
			.putExtra( "EXTRA_DEBUG_TYPE", InternalDebugActivity.DebugType.IMAGE_VIEW )
			.putExtra( "EXTRA_IMAGE_VIEW_ITEM_ID", currentEntry.getItem().itemId ));
	}
	
	/** @inheritDoc */
	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		Context context = getContext();
		Item currentItem = getItem( position ).getItem();
		
		// Standard Android stuff
		ViewHolder holder;
		if( convertView == null ) {
			LinearLayout mainLayout = new LinearLayout( context );
			mainLayout.setOrientation( LinearLayout.HORIZONTAL );
			// The columns appear in the order of the addView calls below, not in the order of
			// these arguments.
			holder = new ViewHolder( createTextView( context ), createTextView( context ), createTextView( context ), createTextView( context ), createTextView( context ) );
			mainLayout.addView( holder.captionText );
			mainLayout.addView( holder.syncStateText );
			mainLayout.addView( holder.revisionText );
			mainLayout.addView( holder.fingerPrintText );
			mainLayout.addView( holder.localPathText );
			mainLayout.setTag( holder );
			convertView = mainLayout;
		} else {
			// The tag is set only when a row is built above, so a recycled row must come from this
			// adapter.
			holder = (ViewHolder)convertView.getTag();
		}

		// Assign the values
		holder.captionText.setText( currentItem.caption );
		holder.syncStateText.setText( String.valueOf( currentItem.uploadState ) );
		holder.revisionText.setText( String.valueOf( currentItem.revision ) );
		// The fingerprint must be non-null here, or binding the row throws.
		holder.fingerPrintText.setText( currentItem.fingerprint.value );
		holder.localPathText.setText( currentItem.localPath );

		return convertView;
	}
	
	/**
	 * Create a text view
	 */
	private PFTextView createTextView(Context context) {
		PFTextView textView = new PFTextView(context);
		// getDimension returns pixels as a float, and the cast truncates it, so 120.7 becomes 120.
		int width = (int)context.getResources().getDimension(R.dimen.debug_list_column_w);
		textView.setLayoutParams( new LinearLayout.LayoutParams( width, LinearLayout.LayoutParams.MATCH_PARENT ) );
		// This padding is in raw pixels, so it does not scale with screen density.
		textView.setPadding(12, 0, 12, 0);
		return textView;
	}
	
	/** View holder pattern */
	private class ViewHolder {
		
		/** @param captionText The upload entry's item's caption */
		ViewHolder(PFTextView captionText, PFTextView syncStateText, PFTextView revisionText, PFTextView fingerPrintText, PFTextView localPathText) {
			this.captionText = captionText;
			this.syncStateText = syncStateText;
			this.revisionText = revisionText;
			this.fingerPrintText = fingerPrintText;
			this.localPathText = localPathText;
		}
		
		private PFTextView captionText;
		private PFTextView syncStateText;
		private PFTextView revisionText;
		private PFTextView fingerPrintText;
		private PFTextView localPathText;
	}
}
