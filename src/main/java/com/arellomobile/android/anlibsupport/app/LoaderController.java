package com.arellomobile.android.anlibsupport.app;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.arellomobile.android.anlibsupport.async.AbsLoader;
import com.arellomobile.android.anlibsupport.async.ComplexResult;
import com.arellomobile.android.anlibsupport.network.AnLibLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs loaders whose result is a ComplexResult under a support LoaderManager and reports to an
 * AbsLoader.LoaderListener: a result with an exception goes to onLoaderFail, else its data to
 * onLoaderComplete; a reset goes to onLoaderDestroy. It also hands out loader ids, from 1 up, and
 * ids by tag; save and restore keep both across recreation, so new ids do not clash with loaders
 * the LoaderManager kept.
 */
public class LoaderController
{
	private static final String KEY_NEXT_ID = "com.arellomobile.android.anlibsupport.app.LoaderController.nextId";
	private static final String KEY_TAG_IDS = "com.arellomobile.android.anlibsupport.app.LoaderController.tagIds";

	private final LoaderManager mLoaderManager;
	private final Map<String, Integer> mTagIds = new HashMap<String, Integer>();
	private int mNextId = 1;

	public LoaderController(LoaderManager loaderManager)
	{
		mLoaderManager = loaderManager;
	}

	public void restore(Bundle state)
	{
		if (state == null)
		{
			return;
		}
		mNextId = state.getInt(KEY_NEXT_ID, mNextId);
		Bundle tagIds = state.getBundle(KEY_TAG_IDS);
		if (tagIds != null)
		{
			for (String tag : tagIds.keySet())
			{
				mTagIds.put(tag, tagIds.getInt(tag));
			}
		}
	}

	public void save(Bundle state)
	{
		state.putInt(KEY_NEXT_ID, mNextId);
		Bundle tagIds = new Bundle();
		for (Map.Entry<String, Integer> entry : mTagIds.entrySet())
		{
			tagIds.putInt(entry.getKey(), entry.getValue());
		}
		state.putBundle(KEY_TAG_IDS, tagIds);
	}

	public int getFreeLoaderId()
	{
		return mNextId++;
	}

	/**
	 * The same tag always gets the same id; a new tag gets a free one.
	 */
	public int getLoaderId(String tag)
	{
		Integer id = mTagIds.get(tag);
		if (id == null)
		{
			id = getFreeLoaderId();
			mTagIds.put(tag, id);
		}
		return id;
	}

	/**
	 * Like LoaderManager.initLoader: a loader already running under id is kept (and returned) and
	 * the given one is dropped; the listener replaces the previous one.
	 */
	@SuppressWarnings("unchecked")
	public <R> AbsLoader<R> initLoader(int id, AbsLoader<R> loader, AbsLoader.LoaderListener listener)
	{
		return (AbsLoader<R>) mLoaderManager.initLoader(id, null, new Callbacks<R>(id, loader, listener));
	}

	public Loader<?> getLoader(int id)
	{
		return mLoaderManager.getLoader(id);
	}

	public void destroyLoader(int id)
	{
		mLoaderManager.destroyLoader(id);
	}

	/**
	 * Like LoaderManager.restartLoader. The loader must be a support Loader (AbsLoader and
	 * AbsNetLoader are).
	 */
	@SuppressWarnings("unchecked")
	public <R> AnLibLoader<R> restartLoader(int id, AnLibLoader<R> loader, AbsLoader.LoaderListener listener)
	{
		return (AnLibLoader<R>) mLoaderManager.restartLoader(id, null,
				new Callbacks<R>(id, (Loader<ComplexResult<R>>) loader, listener));
	}

	private static class Callbacks<R> implements LoaderManager.LoaderCallbacks<ComplexResult<R>>
	{
		private final int mId;
		private final Loader<ComplexResult<R>> mLoader;
		private final AbsLoader.LoaderListener mListener;

		Callbacks(int id, Loader<ComplexResult<R>> loader, AbsLoader.LoaderListener listener)
		{
			mId = id;
			mLoader = loader;
			mListener = listener;
		}

		@Override
		public Loader<ComplexResult<R>> onCreateLoader(int id, Bundle args)
		{
			return mLoader;
		}

		@Override
		public void onLoadFinished(Loader<ComplexResult<R>> loader, ComplexResult<R> result)
		{
			if (result.getException() != null)
			{
				mListener.onLoaderFail(mId, result.getException());
			}
			else
			{
				mListener.onLoaderComplete(mId, result.getData());
			}
		}

		@Override
		public void onLoaderReset(Loader<ComplexResult<R>> loader)
		{
			mListener.onLoaderDestroy(mId);
		}
	}
}
