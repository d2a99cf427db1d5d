package com.arellomobile.android.anlibsupport.common;

import android.os.Build;

/**
 * Platform version checks: GE_X is true when running on X or later.
 */
public class SdkVersionUtils {

	public static final boolean GE_JELLY_BEAN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

	public static final boolean GE_KITKAT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
}
