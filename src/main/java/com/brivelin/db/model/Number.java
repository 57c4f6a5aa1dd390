/*
 * Wraps an int count so it can be passed where a DBResult is expected; toString gives the bare
 * number.
 */
package com.brivelin.db.model;

/**
 * A count (rows deleted, updated, summed...) delivered as a database result.
 */
public class Number implements DBResult {

	private final int number;

	public Number(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	@Override
	public String toString() {
		return String.valueOf(number);
	}
}
