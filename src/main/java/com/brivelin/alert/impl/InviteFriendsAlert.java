/*
 * A top-bar, low-precedence alert that asks the user to invite friends by email. It is active for
 * one day out of every three, counted from account creation, starting once three days have passed.
 * When it is outside that window, isActive schedules an alarm broadcast for the next window.
 * getRelatedBroadcasts returns a filter for that same action. The action opens an email and tracks
 * an event if sending succeeds, and shows a failure toast if it does not.
 */
package com.brivelin.alert.impl;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.widget.Toast;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.alert.AlertType;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.Skeleton;
import com.brivelin.utils.Utils;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class InviteFriendsAlert extends ActionAlert {
	private static final long MILLIS_IN_DAY = (long) 24 * 60 * 60 * 1000;
	private static final long RAISE_PERIOD = (long) 3 * MILLIS_IN_DAY;
	private static final long serialVersionUID = 1L;
	
	private static final String ID = "invite_friends";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public boolean isActive() {
		boolean active = false;
		Skeleton data = BriveLinCentral.getData();
		if (data != null) {
			// elapsed is negative if the account creation time is ahead of the device clock; it
			// then fails both branches below, so no alarm is scheduled.
			long elapsed = Calendar.getInstance().getTimeInMillis() - data.user.accountCreated;
			// Example: at 6.5 days, 6.5 % 3 = 0.5 days, which is under one day, so the alert is
			// active. At 4.5 days the remainder is 1.5 days, so it is inactive and the alarm is
			// set for 3 − 1.5 = 1.5 days later, at day 6. At 1 day the alarm is set for 2 days
			// later, at day 3.
			if (elapsed >= RAISE_PERIOD && elapsed % RAISE_PERIOD < MILLIS_IN_DAY) {
				active = true;
			} else if (elapsed >= 0) {
				// Re-checked when the next cycle's window opens.
				Utils.postDelayedAlarm(RAISE_PERIOD - elapsed % RAISE_PERIOD, "com.brivelin.android.BROADCAST_INVITE_FRIENDS");
			}
		}
		return active;
	}

	@Override
	public List<IntentFilter> getRelatedBroadcasts() {
		// Matches the action posted by the alarm in isActive.
		return Arrays.asList(new IntentFilter("com.brivelin.android.BROADCAST_INVITE_FRIENDS"));
	}

	@Override
	public AlertType getAlertType() {
		return AlertType.TOP_BAR;
	}

	@Override
	public AlertPrecedence getPrecedence() {
		return AlertPrecedence.LOW;
	}
	
	@Override
	public String getMainText(Resources resources) {
		return resources.getString(R.string.alert_invite_friends_main_text);
	}
	
	@Override
	public String getActionText(Resources resources) {
		return resources.getString(R.string.alert_invite_friends_action_text);
	}
	
	@Override
	public Runnable getAction(final Activity callingActivity) {
		return new Runnable() {
			@Override
			public void run() {
				// The boolean returned by sendEmail alone decides whether the event is tracked or
				// the failure toast is shown.
				if (Utils.sendEmail(callingActivity, 0, R.string.alert_invite_friends_email_subject, R.string.alert_invite_friends_email_body)) {
					MixpanelProvider.getAndroid().trackEvent("in_app_message_invite_friends");
				} else {
					Toast.makeText(callingActivity, callingActivity.getString(R.string.action_fail), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	@Override
	public boolean isStatic() {
		return true;
	}
}
