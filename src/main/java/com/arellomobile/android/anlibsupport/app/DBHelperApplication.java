package com.arellomobile.android.anlibsupport.app;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * An application that hands out one shared ORMLite helper. Every getDBHelper call must be
 * matched by one releaseDBHelper call.
 */
public interface DBHelperApplication
{
	/**
	 * The helper class that AnLibApplication.getDBHelperInternal opens.
	 */
	Class<? extends OrmLiteSqliteOpenHelper> getDBHelperClass();

	OrmLiteSqliteOpenHelper getDBHelper();

	void releaseDBHelper();
}
