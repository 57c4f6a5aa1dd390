/*
 * Builds the view for a top-bar alert. It inflates the layout, sets the background from the
 * alert's precedence and the caption from its main text, wires the close button to cancel the
 * alert, and shows an action button only when the alert has an action. Tapping the action fetches
 * the runnable with the fragment's activity, tracks an analytics event carrying the alert id, runs
 * the runnable, and then dismisses the alert.
 */
package com.brivelin.alert.impl;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivelin.alert.Alert;
import com.brivelin.alert.AlertFragment;
import com.brivelin.lib.R;
import com.brivelin.utils.mixpanel.MixpanelProvider;

public class TopAlertLayoutCreator implements AlertLayoutCreator {
	private static final long serialVersionUID = 1L;

	@Override
	public View createLayout(Alert alert, LayoutInflater inflator, AlertFragment fragment) {
        // With a null parent, the root element's layout parameters are not applied during
        // inflation.
        View mainLayout = inflator.inflate(R.layout.alert_top_fragment, null);
        View closeButton = mainLayout.findViewById(R.id.alert_top_dismiss);
        TextView caption = (TextView) mainLayout.findViewById(R.id.alert_top_main_text);
        Button actionTrigger = (Button) mainLayout.findViewById(R.id.alert_top_button);
        Resources resources = fragment.getResources();
		// Each precedence supplies its own background resource, so the bar's look follows
		// getPrecedence.
		Drawable bgDrawable = resources.getDrawable(alert.getPrecedence().getBackgroundId());
        mainLayout.setBackgroundDrawable(bgDrawable);
        caption.setText(alert.getMainText(resources));
        closeButton.setOnClickListener(createCloseListener(alert, fragment));
        // GONE removes the button from the layout, so alerts without an action take no space for
        // it.
        if (alert.hasAction()) {
            actionTrigger.setVisibility(View.VISIBLE);
            actionTrigger.setOnClickListener(createActionListener(alert, fragment));
            actionTrigger.setText(alert.getActionText(resources));
        } else {
        	actionTrigger.setVisibility(View.GONE);
        }
        return mainLayout;
	}
	
	private View.OnClickListener createCloseListener(final Alert alert, final AlertFragment fragment) {
		return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button cancels the alert, while the action path dismisses it.
                fragment.cancel(alert);
            }
        };
	}
	
	private View.OnClickListener createActionListener(final Alert alert, final AlertFragment fragment) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal comes after the action runs, so an action that throws leaves the alert
				// in place, although the event has already been tracked.
				Runnable action = alert.getAction(fragment.getActivity());
				MixpanelProvider.getAndroid().trackEvent("in_app_message_action", "in_app_message_id", alert.getId());
				action.run();
				fragment.dismiss(alert);
			}
		};
	}
}
