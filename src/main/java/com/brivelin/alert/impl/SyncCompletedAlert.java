/*
 * A medium-precedence bottom-bar "sync complete" alert that stays active for eight seconds after
 * the last sync and schedules its own expiry. Each active check posts a delayed runnable that
 * sends an expiry broadcast, and that broadcast is one of the alert's related broadcasts.
 * DelayedCallback remembers the posted delay and runnable, so an unchanged delay is not posted
 * again. Because the runnable is transient, deserialization rebuilds it.
 */
package com.brivelin.alert.impl;

import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.alert.AlertType;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.lib.R;
import com.brivelin.sync.SyncController;
import com.brivelin.utils.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class SyncCompletedAlert extends InformationalAlert {
	private static final long ALERT_LIFETIME = 8000;
	private static final String BROADCAST_SYNC_COMPLETE_ALERT_EXPIRED = "com.brivelin.android.alert.impl.BROADCAST_SYNC_COMPLETE_ALERT_EXPIRED";
	private static final long serialVersionUID = 1L;
	
	private static final String ID = "sync_completed_alert";
	private DelayedCallback delayedCallback;

	@Override
	public boolean isCompleted() {
		return true;
	}
	
	@Override
	public boolean isInProgress() {
		return false;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public AlertPrecedence getPrecedence() {
		return AlertPrecedence.MEDIUM;
	}
	
	@Override
	public String getMainText(Resources resources) {
		return resources.getString(R.string.alert_sync_complete_text);
	}

	@Override
	public boolean isActive() {
		// The subtraction only makes sense if getLastSyncedTime is on the same elapsed-realtime
		// clock. Example: a sync 3000 ms ago gives 3000 < 8000, so the alert is active and the
		// expiry is posted with a 5000 ms delay.
		long timeInSync = SystemClock.elapsedRealtime() - SyncController.getLastSyncedTime();
		boolean isActive;
		if (ALERT_LIFETIME > timeInSync) {
			isActive = true;
		} else {
			isActive = false;
		}
		if (isActive) {
			long delayMillis = ALERT_LIFETIME - timeInSync;
			// A Handler created with no arguments binds to the calling thread's Looper, so
			// isActive must run on a thread that has one.
			Handler handler = new Handler();
			Runnable postExpAction = null; 
			// The first active check posts a callback. Later checks replace it only when the
			// computed delay differs from the remembered one, and an equal delay keeps the pending
			// callback.
			if (delayedCallback == null) {
				postExpAction = getExpiredAction();
			} else if (delayedCallback.delayTime != delayMillis) {
				handler.removeCallbacks(delayedCallback.action);
				postExpAction = getExpiredAction();
			}
			if (postExpAction != null) {
				handler.postDelayed(postExpAction, delayMillis);
				delayedCallback = new DelayedCallback(delayMillis, postExpAction);
			}
		}
		return isActive;
	}

	private static Runnable getExpiredAction() {
		return new OnExpiredAction();
	}

	/**
	 * Static, so the runnable holds no reference to the alert instance. The null check skips the
	 * broadcast if the application instance is absent.
	 */
	private static class OnExpiredAction implements Runnable {
		@Override
		public void run() {
			BriveLinApplication instance = BriveLinApplication.getInstance();
			if (instance != null) {
				Utils.sendBroadcast(instance.getApplicationContext(), BROADCAST_SYNC_COMPLETE_ALERT_EXPIRED);
			}
		}
	}
	
	@Override
	public List<IntentFilter> getRelatedBroadcasts() {
		// The second filter matches the expiry broadcast sent by OnExpiredAction.
		return Arrays.asList(new IntentFilter("com.brivelin.android.SYNC_COMPLETED"), new IntentFilter(BROADCAST_SYNC_COMPLETE_ALERT_EXPIRED));
	}
	
	@Override
	public AlertType getAlertType() {
		return AlertType.BOTTOM_BAR;
	}
	
	@Override
	public boolean isStatic() {
		return true;
	}

	/**
	 * Records the delay last posted and its runnable, so isActive can decide whether to repost.
	 */
	private static final class DelayedCallback implements Serializable {
		private static final long serialVersionUID = 1L;
		
		long delayTime;
		/**
		 * Marked transient because the runnable is not serialized; readObject supplies a
		 * replacement.
		 */
		transient Runnable action;
		
		DelayedCallback(long delayTime, Runnable action) {
			this.delayTime = delayTime;
			this.action = action;
		}
		
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			// The replacement is a new OnExpiredAction instance, not the runnable that was
			// originally posted.
			action = getExpiredAction();
		}
	}
}
