/*
 * Runs a subclass's doWork on the loader's background thread and wraps the outcome, either data or
 * a checked exception, in a ComplexResult. Subclasses own the cached data through hasData,
 * getData, setData and releaseData. The lifecycle callbacks here decide when to reuse that cache,
 * when to force a fresh load and when to release old or unwanted data. Image caches, the database
 * helper, the networker and the application are reached through an ApplicationClient built in the
 * constructor.
 */
package com.arellomobile.android.anlibsupport.app;

import android.content.Context;
import android.text.TextUtils;

import com.arellomobile.android.anlibsupport.async.ComplexResult;
import com.arellomobile.android.anlibsupport.imagecache.ImageCache;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.arellomobile.android.anlibsupport.network.AnLibLoader;
import com.arellomobile.android.anlibsupport.network.AnLibNetworker;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

public abstract class AbsNetLoader<Result> extends
		AsyncTaskNetloader<ComplexResult<Result>> implements AnLibLoader<Result> {

	private static final String COMPLETE_THREAD_NAME = "Complete";

	private ApplicationClient mAppClient;
	private String mName;

	public AbsNetLoader(Context context, String name) {
		super(context);
		this.mAppClient = new ApplicationClient(context);
		this.mName = name;
	}

	/**
	 * Renames the worker thread to the loader's name while doWork runs, then to that name plus
	 * "Complete", or just "Complete" when the name is empty.
	 */
	@Override
	public final ComplexResult<Result> loadInBackground() {
		SysLog.vf("AsyncTaskLoader", "loadInBackground");

		if (!TextUtils.isEmpty(this.getName())) {
			Thread.currentThread().setName(this.getName());
		}

		ComplexResult<Result> result = new ComplexResult<Result>(null);
		Result data = null;
		try {
			data = this.doWork();
		} catch (RuntimeException e) {
			// Runtime exceptions are logged and rethrown, so they leave the loader instead of
			// being stored in the result.
			SysLog.vf("AsyncTaskLoader", "RuntimeException catched", e);
			throw e;
		} catch (Exception e) {
			// Checked exceptions are kept in the result for the receiver; data stays null in that
			// case and is still set below.
			SysLog.df("AsyncTaskLoader", "Exception catched", e);
			result.setException(e);
		}

		result.setData(data);

		if (!TextUtils.isEmpty(this.getName())) {
			Thread.currentThread().setName(
					this.getName() + " " + COMPLETE_THREAD_NAME);
		} else {
			Thread.currentThread().setName(COMPLETE_THREAD_NAME);
		}

		return result;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		SysLog.vf("AsyncTaskLoader", "onStartLoading");
		// Cached data is delivered at once, before any new load is started.
		boolean hasData = this.hasData();
		if (hasData) {
			SysLog.vf("AsyncTaskLoader", "Has data, delivering");
			this.deliverResult(new ComplexResult<Result>(this.getData()));
		}

		// takeContentChanged also clears the changed flag. A load is forced when there is no cache
		// or the content changed, so cached data may be delivered and then replaced.
		boolean takeContentChanged = this.takeContentChanged();
		if (takeContentChanged) {
			SysLog.vf("AsyncTaskLoader", "Content changed");
		}
		if (!hasData || takeContentChanged) {
			SysLog.vf("AsyncTaskLoader", "forceLoad");
			this.forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		SysLog.vf("AsyncTaskLoader", "onStopLoading");
		// Attempt to cancel the current load task if possible.
		this.cancelLoad();
	}

	/**
	 * A cancelled load's data is never delivered, so it is released here and the subclass cache is
	 * cleared; a null result passes null to releaseData.
	 */
	@Override
	public void onCanceled(ComplexResult<Result> data) {
		super.onCanceled(data);
		SysLog.vf("AsyncTaskLoader", "onCancelled");
		if (data == null) {
			SysLog.vf("AsyncTaskLoader", "Null data in on cancelled");
			this.releaseData(null);
		} else {
			this.releaseData(data.getData());
			this.setData(null);
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		SysLog.vf("AsyncTaskLoader", "onReset");
		// Ensure the loader is stopped
		this.onStopLoading();
		// The database helper is released after onStopLoading has tried to cancel the running
		// load, and before the cached data is released.
		this.releaseDBHelpder();

		// At this point we can release the resources associated with 'data'.
		this.releaseData(this.getData());
		this.setData(null);
	}

	/**
	 * A finished load is dropped when the loader is reset, and ignored when it is abandoned.
	 * Otherwise it is cached and handed on if the loader is started.
	 */
	@Override
	public void deliverResult(ComplexResult<Result> data) {
		SysLog.vf("AsyncTaskLoader", "deliverResult");
		if (isReset()) {
			// An async query came in while the loader is reset. We
			// don't need the result.
			SysLog.vf("AsyncTaskLoader", "Reseted, releasing data");
			if (data == null) {
				this.releaseData(null);
			} else {
				this.releaseData(data.getData());
			}
		} else if (this.isAbandoned()) {
			SysLog.vf("AsyncTaskLoader", "Anadoned");
			// An async query came in while the loader is abandoned. This
			// is not considered a reset but we don't want to return data.
		} else if (data != null) {
			// setData's return value is taken as the previously cached data, so it can be released
			// once replaced.
			Result oldData = setData(data.getData());

			// If the Loader is in a started state, have the superclass deliver
			// the
			// results to the client.
			if (this.isStarted()) {
				SysLog.vf("AsyncTaskLoader", "Delivering result");
				super.deliverResult(data);
			}

			// Invalidate the old data as we don't need it any more.
			if (!this.isDataEqual(data.getData(), oldData)) {
				SysLog.vf("AsyncTaskLoader", "Data changed, releasing");
				releaseData(oldData);
			}
		}
	}

	/**
	 * A false answer makes onStartLoading force a load instead of delivering a cache.
	 */
	protected abstract boolean hasData();

	protected abstract Result doWork() throws Exception;

	protected abstract Result getData();

	protected abstract Result setData(Result data);

	protected abstract void releaseData(Result data);

	/**
	 * Default equality is reference identity; overriding it to compare content keeps equal old
	 * data from being released.
	 */
	protected boolean isDataEqual(Result newData, Result oldData){
    	return newData == oldData;
	}

	public String getName() {
		return this.mName;
	}

	public final void setName(String name) {
		this.mName = name;
	}

	@Override
	public ImageCache getDiskImageCache() {
		return mAppClient.getDiskImageCache();
	}

	@Override
	public ImageCache getMemImageCache() {
		return mAppClient.getMemImageCache();
	}

	@Override
	public OrmLiteSqliteOpenHelper getDBHelper() {
		return mAppClient.getDBHelper();
	}

	@Override
	public AnLibNetworker getNetworker() {
		return mAppClient.getNetworker();
	}

	@Override
	public AnLibApplication getAnLibApplication() {
		return mAppClient.getAnLibApplication();
	}

	@Override
	public void releaseDBHelpder() {
		mAppClient.releaseDBHelpder();
	}
}
