package com.arellomobile.android.anlibsupport.app;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * The base of AbsNetLoader: the support AsyncTaskLoader as it is.
 */
public abstract class AsyncTaskNetloader<D> extends AsyncTaskLoader<D>
{
	public AsyncTaskNetloader(Context context)
	{
		super(context);
	}
}
