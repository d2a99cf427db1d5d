package com.arellomobile.android.anlibsupport.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Finds and adds fragments on a FragmentManager. The add methods commit at once; the Loss ones
 * allow state loss.
 */
public final class FragmentHelper
{
	private FragmentHelper()
	{
	}

	public static Fragment findFragment(FragmentManager fm, String tag)
	{
		return fm.findFragmentByTag(tag);
	}

	public static Fragment findFragment(FragmentManager fm, int id)
	{
		return fm.findFragmentById(id);
	}

	public static boolean hasFragment(FragmentManager fm, String tag)
	{
		return fm.findFragmentByTag(tag) != null;
	}

	public static boolean hasFragment(FragmentManager fm, int id)
	{
		return fm.findFragmentById(id) != null;
	}

	/**
	 * Adds a fragment without a view container.
	 */
	public static void addFragment(FragmentManager fm, String tag, Fragment fragment)
	{
		fm.beginTransaction().add(fragment, tag).commit();
	}

	public static void addFragmentLoss(FragmentManager fm, String tag, Fragment fragment)
	{
		fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
	}

	/**
	 * Adds a fragment into the container view containerResId.
	 */
	public static void addFragment(FragmentManager fm, String tag, Fragment fragment, int containerResId)
	{
		fm.beginTransaction().add(containerResId, fragment, tag).commit();
	}

	public static void addFragmentLoss(FragmentManager fm, String tag, Fragment fragment, int containerResId)
	{
		fm.beginTransaction().add(containerResId, fragment, tag).commitAllowingStateLoss();
	}
}
