/*
 * Builds and posts the app's notifications for sync progress, sync completion, plain text messages
 * and backup digests. Each public entry point fills a BriveLinNotificationBuilder, attaches a
 * PendingIntent made by the shared intent helpers, and ends in the private
 * raiseNotification(Context, Builder, int), which builds and posts under a fixed or random ID.
 * Posting under an ID already in use replaces the earlier notification, so progress and completion
 * share one slot. Digests take an asynchronous detour: BrivelinNotificationImageLoader fetches
 * their cover images and later calls back into the public raiseSyncedNotification.
 */
package com.brivelin.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brivelin.BriveLinConfig;
import com.brivelin.android.gcm.PushNotificationType;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.DigestMessage;
import com.brivelin.model.Skeleton;
import com.brivelin.model.User;
import com.brivelin.sync.SyncController;
import com.brivelin.ui.ActionActivity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Facade on {@link NotificationManager Android notifications}
 * 
 */
public class BriveLinNotifications {

	private static final String TAG = BriveLinNotifications.class.getSimpleName();

	/**
	 * Progress bars use a 0 to 100 scale; clampProgressValue maps fractional progress onto it.
	 */
	private static final int MAX_PROGRESSBAR_VALUE = 100;

	// common IDs for each type of notification:
	private static final int SIMPLE_TEXT_NOTIFICATION_ID = 1044736;
	/**
	 * These IDs also serve as PendingIntent request codes below, besides identifying
	 * notifications.
	 */
	private static final int SYNC_INPROGRESS_NOTIFICATION_ID = 1044483;
	private static final int SYNC_NOTIFICATION_ID = 1044482;

	// sync notifications, cancelled together by cancelPrivateNotifications
	private static final Set<Integer> PRIVATE_NOTIFICATIONS = new HashSet<Integer>() {
		{
			// Filled by an instance initializer of an anonymous HashSet subclass; the simple-text
			// IDs are not in the set, so they outlive cancelPrivateNotifications.
			add(SYNC_NOTIFICATION_ID);
			add(SYNC_INPROGRESS_NOTIFICATION_ID);
		}
	};

	private static final int COMMON_NOTIFICATION_ID = 1044481;

	private static final long MILLIS_IN_DAY = 86400000L;
	/**
	 * Forty-eight hours, 172800000 ms, the window used for both account age and digest span in
	 * showDigestMessage.
	 */
	private static final long MILLIS_IN_48 = MILLIS_IN_DAY * 2;

	/**
	 * Picks body text from the span the digest covers, then hands image loading and posting to the
	 * image loader, so the notification appears only after loading ends, not when this returns.
	 */
	public static final void showDigestMessage(Context context, PushNotificationType comesFrom, DigestMessage message, User currentUser) {
		if (BriveLinConfig.BACKEND.isVerboseLogging())
			Log.d(TAG, "Showing a digest push notification: " + message);

		long millisPassed = message.toDate - message.fromDate;
		// Integer division truncates: a 30-hour span gives 1, 71 hours gives 2, 72 hours gives 3.
		int daysPassed = (int) (millisPassed / MILLIS_IN_DAY);
		// True when the account was created at most 48 hours before now, by the device clock.
		boolean isNewAccount = Calendar.getInstance().getTimeInMillis() - currentUser.accountCreated <= MILLIS_IN_48;

		String bodyMsg;
		Resources resources = context.getResources();

		// Branch order matters: any span under 24 hours gets the right-now text; a 30-hour span
		// gets the last-48 text for a new account but the yesterday text for an older one; from 72
		// hours on the day count is formatted in too.
		if (daysPassed < 1) {
			bodyMsg = resources.getString(R.string.notification_text_rightnow, message.countInterval);

		} else if (isNewAccount && millisPassed <= MILLIS_IN_48) {
			// build a custom message for new users and first backups
			bodyMsg = resources.getString(R.string.notification_text_last48, message.countInterval);

		} else if (daysPassed < 3) {
			// standard message for backups taking place one or two days in the past
			bodyMsg = resources.getString(R.string.notification_text_yesterday, message.countInterval);

		} else {
			// standard message for backups taking place three or more days in the past
			bodyMsg = resources.getString(R.string.notification_text_lastbackup, message.countInterval, daysPassed);
		}

		// Converted to an array for the loader's varargs; an empty list leads to a notification
		// without a picture.
		DigestMessage.ImageLink[] images = message.coverImages.toArray(new DigestMessage.ImageLink[message.coverImages.size()]);
		// Content extra is the integer 0; the request code SYNC_NOTIFICATION_ID keeps this
		// PendingIntent apart from the simple one that shares the timeline action.
		PendingIntent pIntent = getDigestPendingIntent(context, comesFrom, 0, currentUser.userId);
		raiseSyncedNotification(pIntent, 0, bodyMsg, currentUser.userId, images);
	}

	/**
	 * Displays a standard notification message.
	 * 
	 */
	public static final void showSimpleNotification(Context context, final String tickerMessage, final boolean avoidCollapsing) {
		Resources resources = context.getResources();
		String appName = resources.getString(R.string.app_name);
		NotificationCompat.Builder mb = new BriveLinNotificationBuilder(context);

		// icon appears in device notification bar and in the 'details' window
		mb.setSmallIcon(R.drawable.ic_launcher).setTicker(appName + ": " + tickerMessage).setContentText(tickerMessage).setContentTitle(getContentTitle(resources))
				.setAutoCancel(true);

		// The tap action needs a user ID, so without current account data the notification is
		// posted with no content intent.
		Skeleton currentAccount = BriveLinCentral.getData();
		if (null != currentAccount) {
			mb.setContentIntent(getSimplePendingIntent(context, currentAccount.user.userId));
		}

		int notificationID = SIMPLE_TEXT_NOTIFICATION_ID;
		// With avoidCollapsing the fixed ID makes each new message replace the last; otherwise an
		// offset from 1 to 2146438911 is added, giving IDs from 1044737 up to exactly
		// Integer.MAX_VALUE, so the sum never overflows and messages stack separately.
		if (!avoidCollapsing) {
			notificationID += new Random().nextInt(2146438911) + 1;
		}
		raiseNotification(context, mb, notificationID);
	}

	public static void showSyncCompletedNotification(Context context, User user) {
		Resources resources = context.getResources();
		String contentText = resources.getString(R.string.notification_sync_completed_ticker, resources.getString(R.string.app_name));

		NotificationCompat.Builder mb = new BriveLinNotificationBuilder(context);

		// icon appears in device notification bar and in the 'details' window
		mb.setSmallIcon(R.drawable.ic_launcher).setTicker(contentText).setContentText(contentText).setContentTitle(getContentTitle(resources))
				.setContentIntent(getSimplePendingIntent(context, user.userId)).setAutoCancel(true);

		// Uses the in-progress ID, so this replaces a running progress bar instead of adding a
		// second notification.
		raiseNotification(context, mb, SYNC_INPROGRESS_NOTIFICATION_ID);
	}

	public static final void showSyncProgressNotification(Context context, float progress, User user) {
		Resources resources = context.getResources();
		String notificationTicker = resources.getString(R.string.notification_sync_progress_ticker, resources.getString(R.string.app_name),
				clampProgressValue(progress));

		CharSequence title = getContentTitle(resources);

		// The raw float progress, boxed, travels as the intent's content extra.
		PendingIntent pIntent = getProgressPendingIntent(context, progress, user.userId);
		showProgressNotification(context, notificationTicker, title, progress, pIntent, user);
	}

	private static final int clampProgressValue(float progress) {
		// Zero or negative input gives 0, input above 1 is capped at 100, and the cast truncates,
		// so 0.42 gives 42 and 0.999 gives 99.
		return progress <= 0 ? 0 : (int) (MAX_PROGRESSBAR_VALUE * Math.min(progress, 1.0f));
	}

	private static final void showProgressNotification(Context context, CharSequence notificationTicker, CharSequence title, float progress,
			PendingIntent pIntent, User user) {
		NotificationCompat.Builder mb = new BriveLinNotificationBuilder(context);

		// A null intent leaves the notification without a tap action.
		if (pIntent != null) {
			mb.setContentIntent(pIntent);
		}

		addActionButtons(context, mb, user.userId);

		// icon appears in device notification bar and in the 'details' window
		mb.setSmallIcon(R.drawable.ic_launcher).setTicker(notificationTicker).setContentTitle(title)
				.setProgress(MAX_PROGRESSBAR_VALUE, clampProgressValue(progress), false).setAutoCancel(1.0f == progress);

		// Each update replaces the previous bar under the same ID; auto-cancel was enabled just
		// above only when progress equals exactly 1.0.
		raiseNotification(context, mb, SYNC_INPROGRESS_NOTIFICATION_ID);
	}

	private static final void addActionButtons(Context context, NotificationCompat.Builder mb, long userId) {

		Resources resources = context.getResources();
		// Offers pause while gallery sync runs and resume otherwise; the boolean passed is the
		// target sync state carried in the content extra.
		if (BriveLinCentral.isGallerySync()) {
			mb.addAction(R.drawable.ic_button_pause, resources.getString(R.string.notification_action_pause), getSyncProcessSwitchPendingIntent(context, false,
					userId));
		} else {
			mb.addAction(R.drawable.ic_button_play, resources.getString(R.string.notification_action_resume), getSyncProcessSwitchPendingIntent(context, true,
					userId));
		}
	}

	private static final PendingIntent getSyncProcessSwitchPendingIntent(Context context, boolean enableSync, long userId) {
		Intent intent = fillInBaseIntent(new Intent(context, SyncController.class), "com.brivelin.android.SYNCHRONIZATION_PAUSE", enableSync, userId);
		// Replaces all flags, dropping the FLAG_ACTIVITY_CLEAR_TOP added by fillInBaseIntent,
		// since this intent is sent as a broadcast rather than starting an activity.
		intent.setFlags(0);
		// Pause and resume share action, component and the fixed SYNC_PAUSE_RC, so
		// FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras the latest call overwrites.
		return PendingIntent.getBroadcast(context, SyncController.SYNC_PAUSE_RC, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static final void cancelPrivateNotifications(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Integer id : PRIVATE_NOTIFICATIONS) {
			manager.cancel(id);
		}
	}

	/**
	 * Called by the image loader: only the first bitmap is shown, as a big picture with the
	 * launcher icon; with no bitmaps no style is set and a plain notification is posted.
	 */
	public static void raiseSyncedNotification(Context context, PendingIntent pIntent, String message, Bitmap... photo) {

		NotificationCompat.Style style = null;
		NotificationCompat.Builder mb = new BriveLinNotificationBuilder(context);
		Resources resources = context.getResources();

		if (null != photo && photo.length >= 1) {
			Bitmap iconBig = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher);
            style = new NotificationCompat.BigPictureStyle().setBigContentTitle(getContentTitle(resources)).setSummaryText(message).bigLargeIcon(iconBig).bigPicture(photo[0]);
        }

        raiseSyncedNotification(context, pIntent, message, mb, style);
    }

    /**
     * Only starts the load; posting happens later from the loader's callbacks through the public
     * overload above.
     */
    private static void raiseSyncedNotification(PendingIntent pIntent, int unreadCount, String message, long userId, DigestMessage.ImageLink... urls) {
        new BrivelinNotificationImageLoader(pIntent, message, unreadCount, userId, urls).startLoading();
    }

	private static final void raiseSyncedNotification(Context context, PendingIntent pendingIntent, String ticker, NotificationCompat.Builder mb, NotificationCompat.Style style) {

		if (style != null) {
			mb.setStyle(style);
		}

		raiseNotification(context, mb, pendingIntent, ticker, SYNC_NOTIFICATION_ID);
	}

	/**
	 * The ticker string doubles as the content text, and the notification always auto-cancels
	 * under the shared title.
	 */
	private static final void raiseNotification(Context context, NotificationCompat.Builder mb, PendingIntent pendingIntent, String ticker, int notificationId) {
		Resources resources = context.getResources();
		String title = getContentTitle(resources);

		mb.setSmallIcon(R.drawable.ic_launcher).setTicker(ticker).setContentTitle(title).setContentText(ticker).setContentIntent(pendingIntent).setAutoCancel(true);
		raiseNotification(context, mb, notificationId);
	}

	private static String getContentTitle(Resources resources) {
		return resources.getString(R.string.notification_title);
	}

	private static final PendingIntent getProgressPendingIntent(Context context, Serializable intentExtraContent, long userId) {
		Intent intent = getCommonIntent(context, "com.brivelin.android.INTENT_ACTION_VIEW_SYNCING_PROGRESS", intentExtraContent, userId);
		// FLAG_UPDATE_CURRENT keeps one PendingIntent for this action and request code and
		// refreshes its extras, so the activity receives the latest progress value.
		return PendingIntent.getActivity(context, SYNC_INPROGRESS_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static final PendingIntent getDigestPendingIntent(Context context, PushNotificationType comesFrom, Serializable intentExtraContent, long userId) {
		Intent intent = getCommonIntent(context, "com.brivelin.android.INTENT_ACTION_VIEW_TIMELINE", intentExtraContent, userId);
		// Stored through toString(), so the extra is a String rather than the object itself.
		intent.putExtra("com.brivelin.android.INTENT_COMES_FROM", comesFrom.toString());
		return PendingIntent.getActivity(context, SYNC_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static final Intent getCommonIntent(Context context, String action, Serializable intentExtraContent, long userId) {
		return fillInBaseIntent(new Intent(context, ActionActivity.class), action, intentExtraContent, userId);
	}

	/**
	 * Shared by activity and broadcast intents: sets the action, user ID and content extras and
	 * adds FLAG_ACTIVITY_CLEAR_TOP, which a caller may overwrite afterwards.
	 */
	private static final Intent fillInBaseIntent(Intent intent, String action, Serializable intentExtraContent, long userId) {
		intent.setAction(action);
		intent.putExtra("com.brivelin.android.INTENT_EXTRA_USERID", userId);
		intent.putExtra("com.brivelin.android.INTENT_EXTRA_CONTENT", intentExtraContent);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	private static final PendingIntent getSimplePendingIntent(Context context, long userId) {
		// Same action as the digest intent but a different request code, so the two PendingIntents
		// do not overwrite each other's extras.
		Intent intent = getCommonIntent(context, "com.brivelin.android.INTENT_ACTION_VIEW_TIMELINE", 0, userId);
		return PendingIntent.getActivity(context, SYNC_INPROGRESS_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static void raiseNotification(Context context, NotificationCompat.Builder mb, int id) {
		// build() runs the custom builder's post-processing first; notify() with an ID already
		// showing replaces that notification.
		Notification notification = mb.build();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
	}

}
