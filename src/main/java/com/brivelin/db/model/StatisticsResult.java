/*
 * Keeps at most one statistics counter per counter name, keyed by the name the counter reports,
 * and exposes map-like access as a DBResult.
 */
package com.brivelin.db.model;

import com.brivelin.model.StatisticsCounter;

import java.io.Serializable;
import java.util.HashMap;

public class StatisticsResult implements DBResult, Serializable {
	
	private static final long serialVersionUID = 6311237340659946775L;
	private HashMap<StatisticsCounter.StatisticsCounterName, StatisticsCounter> result = new HashMap<>();
	
	/**
	 * Never returns null: an absent name yields a new counter with value 0 that is not stored in
	 * the map.
	 */
	public StatisticsCounter get(StatisticsCounter.StatisticsCounterName key) {
		StatisticsCounter counter = result.get(key);
		if (counter == null) {
			counter = new StatisticsCounter(key, 0);
		}
		return counter;
	}
	
	public void delete(StatisticsCounter.StatisticsCounterName counterName) {
		result.remove(counterName);
	}
	
	public void remove(StatisticsCounter.StatisticsCounterName counterName) {
		result.remove(counterName);
	}
	
	/**
	 * A second counter reporting the same name replaces the first.
	 */
	public void put(StatisticsCounter counter) {
		result.put(counter.getName(), counter);
	}
	
	public int size() {
		return result.size();
	}
	
	public void clear() {
		result.clear();
	}
}
