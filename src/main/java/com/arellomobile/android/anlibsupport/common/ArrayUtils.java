package com.arellomobile.android.anlibsupport.common;

import java.util.Map;

/**
 * Emptiness checks for collections.
 */
public class ArrayUtils {

	/**
	 * True for a null or empty map.
	 */
	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}
}
