package com.arellomobile.android.anlibsupport.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Inflating layouts, and finding the holder stored as the tag of an adapter row.
 */
public class InflateUtils {

	public static View inflate(Context context, int layoutRes, ViewGroup root, boolean attachToRoot) {
		return LayoutInflater.from(context).inflate(layoutRes, root, attachToRoot);
	}

	/**
	 * Returns the holder of the row that holds the view: the first tag found on the view or on its
	 * parents, or null when none has one.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getHolder(View view) {
		View current = view;
		while (current != null) {
			Object tag = current.getTag();
			if (tag != null) {
				return (T) tag;
			}
			ViewParent parent = current.getParent();
			current = parent instanceof View ? (View) parent : null;
		}
		return null;
	}
}
