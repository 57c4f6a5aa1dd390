/*
 * Offers a varargs factory for a mutable ArrayList.
 */
package com.brivelin.utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Helpers to create lists.
 */
public final class Lists {

	private Lists() {
	}

	/**
	 * Creates a mutable {@link ArrayList} holding the given elements, in order.
	 */
	public static <E> ArrayList<E> newArrayList(E... elements) {
		// Sized exactly to the elements. newArrayList("a", "b") gives [a, b], and newArrayList()
		// gives an empty list.
		ArrayList<E> list = new ArrayList<E>(elements.length);
		Collections.addAll(list, elements);
		return list;
	}
}
