package com.arellomobile.android.anlibsupport.app;

import android.app.Application;
import android.content.Context;

import com.arellomobile.android.anlibsupport.imagecache.ImageCache;
import com.arellomobile.android.anlibsupport.network.AnLibNetworker;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * Reaches the application of a context. The DB helper calls go to DBHelperApplication, so the
 * application must implement it. No networker or image cache is ever set up, so those getters
 * return null.
 */
public class ApplicationClient implements IApplicationClient
{
	private final Application mApplication;

	public ApplicationClient(Context context)
	{
		mApplication = (Application) context.getApplicationContext();
	}

	@Override
	public ImageCache getDiskImageCache()
	{
		return null;
	}

	@Override
	public ImageCache getMemImageCache()
	{
		return null;
	}

	@Override
	public OrmLiteSqliteOpenHelper getDBHelper()
	{
		return ((DBHelperApplication) mApplication).getDBHelper();
	}

	@Override
	public void releaseDBHelpder()
	{
		((DBHelperApplication) mApplication).releaseDBHelper();
	}

	@Override
	public AnLibNetworker getNetworker()
	{
		return null;
	}

	@Override
	public AnLibApplication getAnLibApplication()
	{
		return (AnLibApplication) mApplication;
	}

	public Application getApplication()
	{
		return mApplication;
	}
}
