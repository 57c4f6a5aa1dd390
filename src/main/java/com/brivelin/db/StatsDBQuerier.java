/*
 * Turns per-state statistics rows into a StatisticsResult of named counters. First it maps each
 * row's item_state_upload to its items_count. Then it fills each StatisticsCounterName either from
 * one state id or as a sum over several. Cancellation is checked after each counter, not while the
 * rows are read.
 */
package com.brivelin.db;

import android.database.Cursor;
import android.util.Log;

import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.StatisticsResult;
import com.brivelin.model.StatisticsCounter;

import java.util.HashMap;

public class StatsDBQuerier extends AsyncDBQuerier {

    private static final String TAG = StatsDBQuerier.class.getSimpleName();

    public StatsDBQuerier(ParameterStorage parameters) {
        super(parameters);
    }

	@Override
	protected DBResult handleResultData(Cursor c) {
		final StatisticsResult statResult = new StatisticsResult();

        if (c != null && c.isBeforeFirst()) {
			final int uploadStateIndx = c.getColumnIndex("item_state_upload");
			final int countIndx = c.getColumnIndex("items_count");

			HashMap<Integer, Integer> rawCounters = new HashMap<>(c.getCount());

			while (c.moveToNext()) {
				// If a state appears in more than one row, the count from the last row wins.
				rawCounters.put(c.getInt(uploadStateIndx), c.getInt(countIndx));
			}

			for (StatisticsCounter.StatisticsCounterName counterName : StatisticsCounter.StatisticsCounterName.values()) {
				// An aggregated counter sums all of its ids, treating a missing id as 0, and is
				// stored even when the sum is 0. Example: ids {1, 3} with rows {1:4} give 4.
				if (counterName.isAggregated()) {
					int sum = 0;
					for (int id : counterName.getId()) {
						Integer counterValue = rawCounters.get(id);
						if (counterValue != null) {
							sum += counterValue;
						}
					}
					statResult.put(new StatisticsCounter(counterName, sum));
				} else {
					// A non-aggregated counter uses only its first id, and it is left out of the
					// result when no row has that state.
					Integer counterValue = rawCounters.get(counterName.getId()[0]);
					if (counterValue != null) {
						statResult.put(new StatisticsCounter(counterName, counterValue));
					}
				}
				if (isCancelled()) {
					break;
				}
			}
		} else {
			Log.w(TAG, "Could not load any statistics counter: possibly empty cursor");
		}

        return statResult;
    }

}
