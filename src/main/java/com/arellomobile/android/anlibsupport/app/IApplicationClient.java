package com.arellomobile.android.anlibsupport.app;

import com.arellomobile.android.anlibsupport.imagecache.ImageCache;
import com.arellomobile.android.anlibsupport.network.AnLibNetworker;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * What activities, fragments, loaders and workers reach through the application.
 */
public interface IApplicationClient
{
	ImageCache getDiskImageCache();

	ImageCache getMemImageCache();

	OrmLiteSqliteOpenHelper getDBHelper();

	/**
	 * Hands back a helper got from getDBHelper.
	 */
	void releaseDBHelpder();

	AnLibNetworker getNetworker();

	AnLibApplication getAnLibApplication();
}
