package com.brivelin.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivelin.lib.R;

/**
 * Bubble under the menu's storage entry with the sync statistics: photos just discovered, failed,
 * fully synced and syncing. A touch outside it is passed on to its container, which decides
 * whether to dismiss it.
 */
public class StatisticsBubble {

	private final PopupContainer container;
	private final Context context;
	private final PopupWindow popup;
	private final View contentView;

	public StatisticsBubble(PopupContainer container, Context context) {
		this.container = container;
		this.context = context;
		contentView = LayoutInflater.from(context).inflate(R.layout.popup_statistics_bubble, null);
		popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Not focusable, so touches outside still reach the screen and the container hears of them
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		popup.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					StatisticsBubble.this.container.onScreenTouched();
					return true;
				}
				return false;
			}
		});
	}

	public void show(View anchor) {
		popup.showAsDropDown(anchor);
	}

	public void dismiss() {
		popup.dismiss();
	}

	public void refreshStatistics(int justDiscovered, int failed, int fullySynced, int syncing) {
		setCount(R.id.statistics_just_discovered, R.string.statistics_just_discovered, justDiscovered);
		setCount(R.id.statistics_failed, R.string.statistics_failed, failed);
		setCount(R.id.statistics_fully_synced, R.string.statistics_fully_synced, fullySynced);
		setCount(R.id.statistics_syncing, R.string.statistics_syncing, syncing);
	}

	private void setCount(int viewId, int formatId, int count) {
		((TextView) contentView.findViewById(viewId)).setText(context.getString(formatId, count));
	}
}
