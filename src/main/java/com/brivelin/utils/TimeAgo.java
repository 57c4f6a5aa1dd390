/*
 * Formats a timestamp relative to now with the platform's DateUtils. When asked, it adds the time
 * of day for moments more than a day away.
 */
package com.brivelin.utils;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Relative dates ("5 minutes ago", "yesterday"...).
 */
public final class TimeAgo {

	private TimeAgo() {
	}

	/**
	 * @param createdMillis the moment, in milliseconds since the epoch
	 * @param withTime also give the time of day for moments older than a day
	 */
	public static String time(long createdMillis, Context context, boolean withTime) {
		long now = System.currentTimeMillis();
		// Math.abs makes future moments within a day use the short form too. With withTime false
		// the short form is always used, for example "3 days ago".
		if (Math.abs(now - createdMillis) < DateUtils.DAY_IN_MILLIS || !withTime) {
			return DateUtils.getRelativeTimeSpanString(createdMillis, now, DateUtils.MINUTE_IN_MILLIS).toString();
		}
		// Uses minute resolution for the relative part, switching to a date once the moment is a
		// week or more away; flags 0 add no format options.
		return DateUtils.getRelativeDateTimeString(context, createdMillis, DateUtils.MINUTE_IN_MILLIS,
				DateUtils.WEEK_IN_MILLIS, 0).toString();
	}
}
