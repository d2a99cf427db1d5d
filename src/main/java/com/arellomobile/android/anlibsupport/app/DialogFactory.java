/*
 * Two paths fill the Bundle that AnLibDialogFragment reads through its ARG_ keys: the String
 * overload stores each text with putString, and the int overloads store resource ids with putInt
 * and can build any subclass by reflection. The fragment's readText tells them apart later by
 * whether the stored value is an Integer, so a key holds either a string or an id, never both.
 */
package com.arellomobile.android.anlibsupport.app;

import android.os.Bundle;

/**
 * Builds AnLibDialogFragments whose arguments carry the title, message and button texts. A zero
 * resource id or a null string leaves that part out.
 */
public class DialogFactory {

	public DialogFactory() {
	}

	public AnLibDialogFragment createDialog(String title, String message, String positive, String negative) {
		Bundle args = new Bundle();
		putText(args, AnLibDialogFragment.ARG_TITLE, title);
		putText(args, AnLibDialogFragment.ARG_MESSAGE, message);
		putText(args, AnLibDialogFragment.ARG_POSITIVE, positive);
		putText(args, AnLibDialogFragment.ARG_NEGATIVE, negative);
		AnLibDialogFragment dialog = new AnLibDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Goes through the static generic path with the base class, so both int overloads fill the
	 * Bundle the same way.
	 */
	public AnLibDialogFragment createDialog(int title, int message, int positive, int negative) {
		return createDialog(AnLibDialogFragment.class, title, message, positive, negative);
	}

	/**
	 * Instantiates the given subclass through its public no-arg constructor.
	 */
	public static <T extends AnLibDialogFragment> T createDialog(Class<T> dialogClass, int title, int message,
			int positive, int negative) {
		T dialog;
		try {
			// Any failure, including one thrown inside the constructor itself, is rewrapped as
			// IllegalArgumentException with the class name.
			dialog = dialogClass.getConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not instantiate " + dialogClass.getName(), e);
		}
		// The Bundle is set only after instantiation succeeds.
		Bundle args = new Bundle();
		putRes(args, AnLibDialogFragment.ARG_TITLE, title);
		putRes(args, AnLibDialogFragment.ARG_MESSAGE, message);
		putRes(args, AnLibDialogFragment.ARG_POSITIVE, positive);
		putRes(args, AnLibDialogFragment.ARG_NEGATIVE, negative);
		dialog.setArguments(args);
		return dialog;
	}

	private static void putText(Bundle args, String key, String text) {
		if (text != null) {
			args.putString(key, text);
		}
	}

	private static void putRes(Bundle args, String key, int res) {
		if (res != 0) {
			args.putInt(key, res);
		}
	}
}
