/*
 * Builds a debug row for one item sync state. The first three children of the inflated layout are
 * read by index: the state name, a count filled in by DebugDBAsyncTask, and a button that opens a
 * detail dialog. Both constructors that take no state, including the XML one, show FULLY_SYNCED
 * and ignore the attributes.
 */
package com.brivelin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivelin.lib.R;
import com.brivelin.model.ItemSyncState;
import com.brivelin.utils.debug.DebugDBAsyncTask;
import com.brivelin.utils.debug.DebugDBDialogAsync;
import com.brivelin.utils.debug.InternalDebugActivity;

public class ItemSyncStateWidget extends LinearLayout {
    private static final int NAME_VIEW_INDEX = 0;
    private static final int COUNT_VIEW_INDEX = 1;
    private static final int BUTTON_INDEX = 2;

    public ItemSyncStateWidget(Context context) {
        this(context, ItemSyncState.FULLY_SYNCED);
    }

    public ItemSyncStateWidget(Context context, AttributeSet attrs) {
        this(context, ItemSyncState.FULLY_SYNCED);
    }

    public ItemSyncStateWidget(final Context context, final ItemSyncState itemSyncState) {
        super(context, null);
        // Inflating into this makes the layout's views direct children of this widget. The index
        // lookups below depend on that, so reordering the layout breaks the casts.
        LayoutInflater.from(context).inflate(R.layout.widget_item_sync_state, this, true);

        final TextView nameText = (TextView)this.getChildAt(NAME_VIEW_INDEX);
        nameText.setText(itemSyncState.toString());

        final TextView countText = (TextView)this.getChildAt(COUNT_VIEW_INDEX);
        new DebugDBAsyncTask(context.getContentResolver(), countText).execute(itemSyncState);

        final Button button = (Button)this.getChildAt(BUTTON_INDEX);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an InternalDebugActivity, or the click throws
                // ClassCastException.
                new DebugDBDialogAsync((InternalDebugActivity)context).execute(itemSyncState);
            }
        });
    }
}
