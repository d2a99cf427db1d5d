package com.arellomobile.android.anlibsupport.common;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reading resources from the context's theme.
 */
public class ThemeUtils {

	/**
	 * The resource the theme gives for attr, or defRes when the theme has none.
	 */
	public static int getResourceId(Context context, int attr, int defRes) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int res = a.getResourceId(0, defRes);
		a.recycle();
		return res;
	}
}
