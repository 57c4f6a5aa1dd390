/*
 * Builds the bottom bar view for an alert. It inflates the layout and shows an indeterminate
 * progress bar only while the alert reports progress. It picks the background colour from whether
 * the alert is completed, then sets the caption to the alert's main text. All resources are taken
 * from the fragment that is passed in.
 */
package com.brivelin.alert.impl;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivelin.alert.Alert;
import com.brivelin.alert.AlertFragment;
import com.brivelin.lib.R;

public class BottomAlertLayoutCreator implements AlertLayoutCreator {

    private static final long serialVersionUID = 1L;

    private static final String TAG = BottomAlertLayoutCreator.class.getSimpleName();

    @Override
    public View createLayout(Alert alert, LayoutInflater inflater, AlertFragment fragment) {
        // Basic layout creation
        View mainLayout = inflater.inflate(R.layout.alert_bottom_fragment, null);
        TextView caption = (TextView) mainLayout.findViewById(R.id.alert_bottom_main_text);
        ProgressBar progress = (ProgressBar) mainLayout.findViewById(R.id.alert_bottom_progressbar);

        // Resources & indeterminate progressbar
        Resources resources = fragment.getResources();
        // Catching Throwable means any error loading or applying the drawable hides the bar
        // instead of aborting the whole layout.
        try {
            Drawable indeterminate =
                    resources.getDrawable(R.drawable.progress_indeterminate_horizontal_holo);
            progress.setIndeterminateDrawable(indeterminate);
            // This line sits inside the try, so the visibility follows isInProgress only if the
            // drawable was applied.
            progress.setVisibility(alert.isInProgress() ? View.VISIBLE : View.GONE);
        } catch (Throwable t) {
            progress.setVisibility(View.GONE);
            Log.d(TAG, "Cannot set a drawable for indeterminate progressbar.", t);
        }

        // Colour of the bar
        if (alert.isCompleted()) {
            // ActionAlert subclasses always report completed and so get the default colour; only
            // alerts reporting incomplete get the other colour.
            mainLayout.setBackgroundColor(resources.getColor(R.color.alert_bottom_default));
        } else {
            mainLayout.setBackgroundColor(resources.getColor(R.color.alert_bottom_incomplete));
        }

        // Text of the bar
        caption.setText(alert.getMainText(resources));

        return mainLayout;
    }

}
