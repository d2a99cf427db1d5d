package com.arellomobile.android.anlibsupport.app;

import android.support.v4.app.FragmentTransaction;

/**
 * A fragment transaction held back while state was saved; run commits it, allowing state loss
 * as an immediate deferCommit does.
 */
class DeferredCommit
{
	private final FragmentTransaction mTransaction;

	DeferredCommit(FragmentTransaction transaction)
	{
		mTransaction = transaction;
	}

	void run()
	{
		mTransaction.commitAllowingStateLoss();
	}
}
