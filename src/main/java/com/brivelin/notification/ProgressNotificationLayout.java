package com.brivelin.notification;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.brivelin.lib.R;

/**
 * A progress bar within a remote view's content representation. The progress bar's progress can (and should) be set with {@link #updateProgress(int)} instead of {@link #setProgressBar(int, int, boolean)}.
 * 
 */
public class ProgressNotificationLayout extends RemoteViews {

	/**
	 * Kept so updateProgress can reuse the max and mode set at creation.
	 */
	private int maxProgressValue;
	private boolean isIndeterminate;

	public ProgressNotificationLayout(Context context, CharSequence title, int progressMax, int progress, boolean progressIndeterminate) {
		super(context.getPackageName(), R.layout.notification_progress);
		Resources resources = context.getResources();

		// The layout's thumbnail always shows the launcher icon.
		setBitmap(R.id.notification_img_thumb, "setImageBitmap", BitmapFactory.decodeResource(resources, R.drawable.ic_launcher));

		setCharSequence(R.id.notification_title, "setText", title);
		setProgressBar(progressMax, progress, progressIndeterminate);
	}

	/**
	 * Should only be used once on newly-created {@link RemoteViews views}, not for updating its progress after it was created. For updating it, please use {@link #updateProgress(int)}.
	 * 
	 */
	public void setProgressBar(int max, int progress, boolean indeterminate) {
		maxProgressValue = max;
		isIndeterminate = indeterminate;
		super.setProgressBar(R.id.notification_progress, max, progress, indeterminate);
	}

	/**
	 * Updates the progress of this bar, taking into account the most recently used values of {@link #maxProgressValue} and {@link #isIndeterminate}.
	 * 
	 */
	public void updateProgress(int progress) {
		// Works only if setProgressBar ran first; otherwise max is 0 and the bar is determinate.
		super.setProgressBar(R.id.notification_progress, maxProgressValue, progress, isIndeterminate);
	}

}
