package com.arellomobile.android.anlibsupport.json;

import java.util.Collection;

import org.json.JSONArray;

/**
 * Static JSON helpers.
 */
public final class Jsoner {
	private Jsoner() {}

	/** A JSON array of the collection's values, in iteration order. */
	public static JSONArray writeSimpleCollection(final Collection<?> collection) {
		final JSONArray array = new JSONArray();
		for (final Object value : collection) {
			array.put(value);
		}
		return array;
	}
}
