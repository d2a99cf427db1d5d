package com.arellomobile.android.anlibsupport.app;

import android.app.Application;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * Base application. It owns the DialogFactory and the shared DB helper. The helper is
 * reference-counted by ORMLite's OpenHelperManager: each getDBHelperInternal call counts one
 * user, each releaseDBHelperInternal call drops one, and the last release closes it. The helper
 * class comes from DBHelperApplication.getDBHelperClass, so only a subclass that implements
 * DBHelperApplication can open it.
 */
public class AnLibApplication extends Application
{
	private final DialogFactory mDialogFactory = new DialogFactory();

	public DialogFactory getDialogFactory()
	{
		return mDialogFactory;
	}

	protected OrmLiteSqliteOpenHelper getDBHelperInternal()
	{
		return OpenHelperManager.getHelper(this, ((DBHelperApplication) this).getDBHelperClass());
	}

	protected void releaseDBHelperInternal()
	{
		OpenHelperManager.releaseHelper();
	}
}
