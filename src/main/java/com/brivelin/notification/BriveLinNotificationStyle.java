package com.brivelin.notification;

import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/**
 * A notification style that displays a customized RemoteViews in the expanded notification view.
 *
 */
public class BriveLinNotificationStyle extends NotificationCompat.Style {

	/**
	 * May stay null when setExpandedView is never called; the builder then assigns null to
	 * bigContentView.
	 */
	private RemoteViews expandedView;

	public BriveLinNotificationStyle() {
		super();
	}

	/**
	 * Returns this so calls can be chained like the support styles.
	 */
	public BriveLinNotificationStyle setExpandedView(RemoteViews expandedView) {
		this.expandedView = expandedView;
		return this;
	}

	public RemoteViews getExpandedView() {
		return expandedView;
	}

}
