/*
 * Runs a job's doInBackground once on an AsyncTask, tracks its progress in a WorkerInfo, and
 * dispatches service events while the owning AnLibWorkerService is still reachable. start() builds
 * the task, and onPreExecute runs create(), which builds the ApplicationClient, copies the id and
 * group into the info and sets PENDING. The background step sets STARTED and runs the job.
 * onPostExecute or onCancelled then passes the result to finish(), which picks CANCELLED,
 * COMPLETED or FAILED, calls the matching hook, and reports to workerFinish. After destroy() the
 * context, service and client are null, so the accessors that use mAppClient must not be called.
 */
package com.arellomobile.android.anlibsupport.async;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.arellomobile.android.anlibsupport.app.AnLibApplication;
import com.arellomobile.android.anlibsupport.app.ApplicationClient;
import com.arellomobile.android.anlibsupport.app.IApplicationClient;
import com.arellomobile.android.anlibsupport.app.ServiceEvent;
import com.arellomobile.android.anlibsupport.imagecache.ImageCache;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.arellomobile.android.anlibsupport.network.AnLibNetworker;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public abstract class AbsWorker<Result> implements IApplicationClient
{
	private static final String TAG = "AbsWorker";

	private static final String COMPLETE_THREAD_NAME = "Complete";

	private final WorkerInfo<Result> mInfo = new WorkerInfo<Result>();

	/**
	 * create() reads mContext, mId and mGroup, so they must hold their values before start() runs
	 * it.
	 */
	Context mContext;

	int mGroup = -1;

	String mId;

	/**
	 * Held weakly so the worker does not keep its service alive. Every use goes through
	 * getWorkerService(), which yields null once the reference is cleared or destroy() has run,
	 * and the event helpers then send nothing.
	 */
	WeakReference<AnLibWorkerService> mService;

	private ApplicationClient mAppClient;

	private OrmLiteSqliteOpenHelper mHelper;

	private RetrieverTask mTask;

	private boolean mNeedCacheData = false;

	private boolean mDispatchEvents = true;

	protected abstract Result doInBackground() throws Exception;

	public final boolean isNeedCacheData()
	{
		// Caching is reported only while the worker has not ended as CANCELLED, even if
		// setNeedCacheData(true) was called.
		return mNeedCacheData && mInfo.mState != WorkerInfo.State.CANCELLED;
	}

	public void setNeedCacheData(final boolean needCacheData)
	{
		mNeedCacheData = needCacheData;
	}

	private void create()
	{
		mAppClient = new ApplicationClient(mContext);
		mInfo.mId = getId();
		mInfo.mGroup = getGroup();
		SysLog.vf(TAG, "Creating with id: " + getId());
		onCreate();
		mInfo.mState = WorkerInfo.State.PENDING;
	}

	private void finish(ComplexResult<Result> result)
	{
		// The result is stored before the state changes and the hook runs, so listeners that read
		// the info from the dispatched event see it. On the cancelled path the result may be null;
		// the other paths expect the non-null ComplexResult the task builds.
		mInfo.mResult = result;
		if (isCancelled())
		{
			SysLog.df(TAG, "Cancelled: " + getId());
			mInfo.mState = WorkerInfo.State.CANCELLED;
			if (result != null)
			{
				onCancelled(result.getData());
			}
			else
			{
				onCancelled(null);
			}
		}
		else if (result.getException() == null)
		{
			SysLog.df(TAG, "Completed: " + getId());
			mInfo.mState = WorkerInfo.State.COMPLETED;
			onCompleted(result.getData());
		}
		else
		{
			SysLog.df(TAG, "Failed: " + getId());
			mInfo.mState = WorkerInfo.State.FAILED;
			onFailed(result.getException());
		}

		mInfo.mCached = false;
		final AnLibWorkerService workerService = getWorkerService();
		if (workerService != null)
		{
			// Runs after the hook, so the hook's event goes out before the service is told the
			// worker is done.
			workerService.workerFinish(this);
		}
	}

	protected ServiceEvent createServiceEvent(int action, final Object extra)
	{
		final AnLibWorkerService workerService = getWorkerService();

		if (workerService != null)
		{
			return workerService.createServiceEvent(action, extra);
		}
		return null;
	}

	protected ServiceEvent createServiceEvent(int action)
	{
		return createServiceEvent(action, null);
	}

	protected void dispatchServiceEvent(int action)
	{
		dispatchServiceEvent(action, null);
	}

	protected void dispatchServiceEvent(int action, Object extra)
	{
		dispatchServiceEvent(createServiceEvent(action, extra));
	}

	protected final void dispatchServiceEvent(final ServiceEvent serviceEvent)
	{
		if (serviceEvent != null)
		{
			final AnLibWorkerService workerService = getWorkerService();

			if (workerService != null)
			{
				workerService.dispatchServiceEvent(serviceEvent);
			}
		}
	}

	void destroy()
	{
		SysLog.vf(TAG, "Destroyed: " + getId());
		onDestroy();
		releaseDBHelpder();

		mContext = null;
		mService = null;
		mAppClient = null;
	}

	protected void onCreate()
	{
	}

	void start(final Executor executor)
	{
		mTask = new RetrieverTask();
		mTask.executeOnExecutor(executor, (Void[]) null);
	}

	/**
	 * The default hooks only dispatch the matching event; an override that skips super sends no
	 * event.
	 */
	protected void onCompleted(Result result)
	{
		if (mDispatchEvents)
		{
			dispatchServiceEvent(WorkerInfo.Event.COMPLETED, mInfo);
		}
	}

	protected void onFailed(Exception e)
	{
		if (mDispatchEvents)
		{
			dispatchServiceEvent(WorkerInfo.Event.FAILED, mInfo);
		}
	}

	protected void onCancelled(Result result)
	{
		if (mDispatchEvents)
		{
			dispatchServiceEvent(WorkerInfo.Event.CANCELLED, mInfo);
		}
	}

	protected void onDestroy()
	{
	}

	/**
	 * Re-sends the event for the current state. Nothing is sent for PENDING, when the task is
	 * cancelled, or when dispatching is off.
	 */
	void notifyState()
	{
		if (mDispatchEvents && !isCancelled())
		{
			switch (getInfo().mState)
			{
				case PENDING:
					break;

				case STARTED:
					dispatchServiceEvent(WorkerInfo.Event.STARTED, getInfo());
					break;

				case COMPLETED:
					dispatchServiceEvent(WorkerInfo.Event.COMPLETED, getInfo());
					break;

				case FAILED:
					dispatchServiceEvent(WorkerInfo.Event.FAILED, getInfo());
					break;

				case CANCELLED:
					dispatchServiceEvent(WorkerInfo.Event.CANCELLED, getInfo());
					break;
			}
		}
	}

	public boolean isCancelled()
	{
		// mTask is assigned in start(), so this method and cancel() require start() to have run
		// first.
		return mTask.isCancelled();
	}

	void cancel(boolean interrup)
	{
		mTask.cancel(interrup);
	}

	public Context getContext()
	{
		return mContext;
	}

	public int getGroup()
	{
		return mGroup;
	}

	public String getId()
	{
		return mId;
	}

	public WorkerInfo<Result> getInfo()
	{
		return mInfo;
	}

	@Override
	public ImageCache getDiskImageCache()
	{
		return mAppClient.getDiskImageCache();
	}

	@Override
	public ImageCache getMemImageCache()
	{
		return mAppClient.getMemImageCache();
	}

	@Override
	public OrmLiteSqliteOpenHelper getDBHelper()
	{
		// Acquired from the client at most once per worker and then cached. releaseDBHelpder hands
		// it back only if it was acquired, and destroy() calls that.
		if (mHelper == null)
		{
			mHelper = mAppClient.getDBHelper();
		}

		return mHelper;
	}

	@Override
	public AnLibNetworker getNetworker()
	{
		return mAppClient.getNetworker();
	}

	@Override
	public void releaseDBHelpder()
	{
		if (mHelper != null)
		{
			mHelper = null;
			mAppClient.releaseDBHelpder();
		}
	}

	@Override
	public AnLibApplication getAnLibApplication()
	{
		return mAppClient.getAnLibApplication();
	}

	public Application getApplication()
	{
		return mAppClient.getApplication();
	}

	public AnLibWorkerService getWorkerService()
	{
		return mService == null ? null : mService.get();
	}

	public boolean isDispatchEvents()
	{
		return mDispatchEvents;
	}

	/**
	 * Включаем или отключаем диспатч ивентов<br>
	 * Данная опция удобна при работе с ворком в коде<br>
	 * Если вы слушаете результат работы вокера и ожидаете
	 * результат, то нет смысла ещё и ивент.
	 *
	 * @param dispatchEvents true - диспатчить ивент, false - нет
	 */
	public void setDispatchEvents(boolean dispatchEvents)
	{
		mDispatchEvents = dispatchEvents;
	}

	private class RetrieverTask extends AsyncTask<Void, Void, ComplexResult<Result>>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			create();
		}

		@Override
		protected ComplexResult<Result> doInBackground(Void... aVoid)
		{
			SysLog.vf(TAG, "loadInBackground: " + getId());

			if (!TextUtils.isEmpty(getId()))
			{
				// For example, id "sync" names the thread "sync" while working and "sync Complete"
				// afterwards. An empty or null id leaves the name unchanged and later sets just
				// "Complete".
				Thread.currentThread().setName(getId());
			}

			mInfo.mState = WorkerInfo.State.STARTED;

			if (mDispatchEvents)
			{
				// Dispatched from the background thread, unlike the finish events, which run from
				// onPostExecute or onCancelled on the main thread.
				dispatchServiceEvent(WorkerInfo.Event.STARTED, mInfo);
			}

			final ComplexResult<Result> loaderResult = new ComplexResult<Result>(null);
			Result result = null;

			try
			{
				result = AbsWorker.this.doInBackground();
			}
			catch (RuntimeException e)
			{
				SysLog.vf(TAG, "RuntimeException catched", e);
				throw e;
			}
			catch (Exception e)
			{
				SysLog.df(TAG, "Exception catched", e);
				loaderResult.setException(e);
			}

			loaderResult.setData(result);

			if (!TextUtils.isEmpty(getId()))
			{
				Thread.currentThread().setName(getId() + " " + COMPLETE_THREAD_NAME);
			}
			else
			{
				Thread.currentThread().setName(COMPLETE_THREAD_NAME);
			}

			return loaderResult;
		}

		@Override
		protected void onCancelled(ComplexResult<Result> result)
		{
			super.onCancelled(result);
			finish(result);
		}

		@Override
		protected void onPostExecute(ComplexResult<Result> result)
		{
			super.onPostExecute(result);
			finish(result);
		}
	}
}
