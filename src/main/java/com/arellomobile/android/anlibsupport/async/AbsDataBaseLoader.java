package com.arellomobile.android.anlibsupport.async;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.sql.SQLException;

/**
 * A loader that reads the database in getResult and keeps the last result. Given a Uri, it
 * observes that Uri and its descendants from its first start until reset, on the main thread,
 * and a change reloads it (or marks the content changed while stopped).
 */
public abstract class AbsDataBaseLoader<Result> extends AbsLoader<Result>
{
	private final Uri mUri;
	private ContentObserver mObserver;
	private Result mData;

	public AbsDataBaseLoader(Context context)
	{
		this(context, null);
	}

	public AbsDataBaseLoader(Context context, Uri uri)
	{
		super(context);
		mUri = uri;
	}

	/**
	 * Runs on a background thread.
	 */
	protected abstract Result getResult() throws DataBaseException, SQLException;

	@Override
	protected Result doWork() throws Exception
	{
		return getResult();
	}

	@Override
	protected void onStartLoading()
	{
		if (mUri != null && mObserver == null)
		{
			mObserver = new ContentObserver(new Handler(Looper.getMainLooper()))
			{
				@Override
				public void onChange(boolean selfChange)
				{
					onContentChanged();
				}
			};
			getContext().getContentResolver().registerContentObserver(mUri, true, mObserver);
		}
		super.onStartLoading();
	}

	@Override
	protected void onReset()
	{
		super.onReset();
		if (mObserver != null)
		{
			getContext().getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
	}

	@Override
	protected boolean hasData()
	{
		return mData != null;
	}

	@Override
	protected Result getData()
	{
		return mData;
	}

	@Override
	protected Result setData(Result data)
	{
		Result old = mData;
		mData = data;
		return old;
	}

	/**
	 * Results hold no resources, so there is nothing to release.
	 */
	@Override
	protected void releaseData(Result result)
	{
	}
}
