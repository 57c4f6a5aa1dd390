/*
 * Extends the support-library notification builder so build() can post-process the result using
 * values the parent does not expose. The overridden setters record the title, style and progress
 * arguments before delegating, so they must run before build() for those values to count. build()
 * lets the parent assemble the notification first, then may swap in a custom expanded view and, on
 * older platforms, a progress content view.
 */
package com.brivelin.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.brivelin.base.BriveLinApplication;
import com.brivelin.utils.Utils;

/**
 * 
 * Adds support for:<br>
 * <ul>
 * <li>remote views, using {@link BriveLinNotificationStyle}</li>
 * <li>progress bars</li>
 * </ul>
 * 
 */
public class BriveLinNotificationBuilder extends NotificationCompat.Builder {

	/**
	 * Copies of the arguments last passed to the overridden setters; only build() reads them, and
	 * they stay null, 0 and false if a setter was never called.
	 */
	private CharSequence contentTitle;
	private NotificationCompat.Style mStyle;
	private int progressMax;
	private int progressValue;
	private boolean progressIndeterminate;

	public BriveLinNotificationBuilder(Context context) {
		super(context);
	}

	@Override
	public NotificationCompat.Builder setContentTitle(CharSequence title) {
		contentTitle = title;
		return super.setContentTitle(title);
	}

	@Override
	public NotificationCompat.Builder setStyle(NotificationCompat.Style style) {
		mStyle = style;
		return super.setStyle(style);
	}

	@Override
	public NotificationCompat.Builder setProgress(int max, int progress, boolean indeterminate) {
		progressMax = max;
		progressValue = progress;
		progressIndeterminate = indeterminate;
		return super.setProgress(max, progress, indeterminate);
	}

	/**
	 * Attaches the custom expanded view from BriveLinNotificationStyle on API 16+, and below API
	 * 14 swaps in a custom progress layout when a progress bar was requested.
	 */
	@TargetApi(16)
	@Override
	public Notification build() {
		Notification notification = super.build();

		// Only a BriveLinNotificationStyle carries an expanded view; any other style keeps what
		// super.build() produced.
		if (Utils.hasJellyBean() && mStyle != null && mStyle instanceof BriveLinNotificationStyle) {
			BriveLinNotificationStyle style = (BriveLinNotificationStyle) mStyle;
			notification.bigContentView = style.getExpandedView();
		}

		// progressMax stays 0 unless setProgress ran, so the custom layout is used only when a
		// nonzero max or indeterminate mode was set.
		if (!Utils.hasIceCreamSandwich() && (progressMax != 0 || progressIndeterminate)) {
			Context context = BriveLinApplication.getInstance().getApplicationContext();
			notification.contentView = new ProgressNotificationLayout(context, contentTitle, progressMax, progressValue,
					progressIndeterminate);
		}
		return notification;
	}

}
