/*
 * Assigns a new account to one of two timeline alternatives and measures how long each board type
 * stays open, reporting both to Mixpanel. A shared map keeps one BoardMeasure per BoardType.
 * getBoardMeasure creates it on first request and restartBoardMeasure replaces it. Callers drive a
 * measure with start and pause and end it with track, which pauses first so a running interval is
 * counted. The category comes from the hash of the account's UID, so it stays the same while that
 * UID does.
 */
package com.brivelin.utils.abtest.current;

import android.content.Context;
import android.os.SystemClock;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.model.BoardType;
import com.brivelin.utils.mixpanel.MixpanelConstants;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.EnumMap;
import java.util.Map;

/**
 * The current A/B test on the timeline: new accounts get one of two account categories, and the
 * time each board stays open is measured.
 */
public final class TimelineABTest {

	private static final String EXPERIMENT_ID = "timeline_board";
	private static final String[] ALTERNATIVES = { "timeline_a", "timeline_b" };

	/**
	 * Class-wide state holding at most one measure per board type; both methods that touch it are
	 * synchronized on the class.
	 */
	private static final Map<BoardType, BoardMeasure> measures = new EnumMap<BoardType, BoardMeasure>(BoardType.class);

	private TimelineABTest() {
	}

	/**
	 * Time a board stays open: it runs between {@link #start()} and {@link #pause()}, over several
	 * of them, until tracked.
	 */
	public static final class BoardMeasure {
		private final BoardType type;
		private long openDuration = 0;
		/**
		 * -1 marks a measure that is not running; a value of zero or more is the elapsedRealtime
		 * at which the current interval began.
		 */
		private long startedAt = -1;

		private BoardMeasure(BoardType type) {
			this.type = type;
		}

		public void start() {
			// A second start while running is ignored, so the earlier start time is kept.
			if (startedAt < 0) {
				startedAt = SystemClock.elapsedRealtime();
			}
		}

		public void pause() {
			if (startedAt >= 0) {
				// Example: started at 10000 ms and paused at 12500 ms adds 2500 ms; a pause while
				// not running adds nothing.
				openDuration += SystemClock.elapsedRealtime() - startedAt;
				startedAt = -1;
			}
		}

		/** Tracks how long the board was open, in seconds */
		public void track(Context context) {
			// Pausing first folds any running interval into openDuration before it is reported.
			pause();
			// openDuration is not reset here, so a second track reports the total again; integer
			// division drops partial seconds, so 2500 ms is sent as 2.
			MixpanelProvider.getAndroid(context).trackEvent(MixpanelConstants.Android.EVENT_BOARD_CLOSE,
					MixpanelConstants.Android.PROPERTY_BOARD_TYPE, type.name(),
					MixpanelConstants.Android.PROPERTY_BOARD_OPEN_DURATION, openDuration / 1000);
		}
	}

	public static synchronized BoardMeasure getBoardMeasure(BoardType type) {
		BoardMeasure measure = measures.get(type);
		if (measure == null) {
			measure = new BoardMeasure(type);
			measures.put(type, measure);
		}
		return measure;
	}

	/** Starts a new measure of the board */
	public static synchronized void restartBoardMeasure(BoardType type) {
		// Replaces the stored measure, so a holder of the old one keeps updating an object that is
		// no longer in the map.
		measures.put(type, new BoardMeasure(type));
	}

	/**
	 * Account category of the test for a new account: the same for a device every time.
	 */
	public static String timelineTestCategory(Context context) {
		String uid = BriveLinCentral.getUID(context);
		// Masking the sign bit keeps the index non-negative for a negative hash: a hash of -7
		// becomes 2147483641, which is odd, so index 1, timeline_b; a null UID gives index 0.
		String chosen = ALTERNATIVES[((uid == null ? 0 : uid.hashCode()) & 0x7fffffff) % ALTERNATIVES.length];
		// The choice is reported on every call, not only the first.
		MixpanelProvider.getAndroid(context).trackEvent(MixpanelConstants.Android.EVENT_PERFORMED_AB_TEST,
				MixpanelConstants.Android.PROPERTY_EXPERIMENT, EXPERIMENT_ID,
				MixpanelConstants.Android.PROPERTY_CHOSEN_ALTERNATIVE, chosen);
		return chosen;
	}
}
