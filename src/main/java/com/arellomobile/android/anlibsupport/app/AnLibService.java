package com.arellomobile.android.anlibsupport.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * A local bound service. Its binder is a LocalBinder that hands back the service itself. It
 * keeps its OnServiceEventListeners and delivers ServiceEvents to them on the main thread, and it
 * keeps the executors its subclasses create (one default, and one per group) until they are
 * stopped.
 */
public class AnLibService extends Service
{
	private final LocalBinder mBinder = new LocalBinder();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<OnServiceEventListener> mListeners = new ArrayList<OnServiceEventListener>();

	private ExecutorService mExecutor;
	private final Map<Integer, ExecutorService> mGroupExecutors = new HashMap<Integer, ExecutorService>();

	public class LocalBinder extends Binder
	{
		public AnLibService getService()
		{
			return AnLibService.this;
		}
	}

	public interface OnServiceEventListener
	{
		void onServiceEvent(AnLibService service, ServiceEvent event);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		onServiceBind(intent);
		return mBinder;
	}

	@Override
	public void onDestroy()
	{
		onServiceDestroy();
		super.onDestroy();
	}

	/**
	 * Called on every first bind (onBind), before the binder is returned.
	 */
	protected void onServiceBind(Intent serviceIntent)
	{
	}

	/**
	 * Called from onDestroy. Drops all listeners.
	 */
	protected void onServiceDestroy()
	{
		mListeners.clear();
	}

	public Handler mainHandler()
	{
		return mMainHandler;
	}

	/**
	 * A listener is kept once, however often it is added. Called on the main thread.
	 */
	public void addOnServiceEventListener(OnServiceEventListener listener)
	{
		if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}

	public void removeOnServiceEventListener(OnServiceEventListener listener)
	{
		mListeners.remove(listener);
	}

	public ServiceEvent createServiceEvent(int action, Object data)
	{
		return new ServiceEvent(getClass().getSimpleName(), action, data);
	}

	protected void dispatchServiceEvent(int action, Object data)
	{
		dispatchServiceEvent(createServiceEvent(action, data));
	}

	/**
	 * May be called from any thread. The event is posted to the main thread and goes to the
	 * listeners registered when it runs there.
	 */
	public void dispatchServiceEvent(final ServiceEvent event)
	{
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (OnServiceEventListener listener : new ArrayList<OnServiceEventListener>(mListeners))
				{
					listener.onServiceEvent(AnLibService.this, event);
				}
			}
		});
	}

	protected void createExecutor(ExecutorService executor)
	{
		mExecutor = executor;
	}

	protected void createExecutor(int group, ExecutorService executor)
	{
		mGroupExecutors.put(group, executor);
	}

	protected Executor getExecutor()
	{
		return mExecutor;
	}

	protected Executor getExecutor(int group)
	{
		return mGroupExecutors.get(group);
	}

	/**
	 * Shuts every executor down: they take no new work, and work already running goes on.
	 */
	protected void stopAllExecutors()
	{
		if (mExecutor != null)
		{
			mExecutor.shutdown();
		}
		for (ExecutorService executor : mGroupExecutors.values())
		{
			executor.shutdown();
		}
	}

	/**
	 * Interrupts the threads still running in the executors and forgets the executors.
	 */
	protected void stopAllThreads()
	{
		if (mExecutor != null)
		{
			mExecutor.shutdownNow();
			mExecutor = null;
		}
		for (ExecutorService executor : mGroupExecutors.values())
		{
			executor.shutdownNow();
		}
		mGroupExecutors.clear();
	}
}
