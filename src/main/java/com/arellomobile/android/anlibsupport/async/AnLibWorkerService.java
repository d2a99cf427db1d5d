/*
 * Runs background workers for an Android service and tracks them by string id. Workers run either
 * in a shared ten-thread pool or in numbered groups, each with its own single-thread executor.
 * Ungrouped workers whose id clashes with a running one are settled by a ResolveWay, which may
 * park the newcomer in a waiting map that holds one worker per id. Grouped workers with the same
 * id simply pile up in a list. Each started worker raises mCount, and workerFinish lowers it,
 * caches the finished info if asked, and starts any waiter. When the count reaches zero and no
 * client is bound, the service stops itself.
 */
package com.arellomobile.android.anlibsupport.async;

import android.content.Intent;
import android.support.v4.util.LruCache;

import com.arellomobile.android.anlibsupport.app.AnLibService;
import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class AnLibWorkerService extends AnLibService
{
	private static final String TAG = "AnLibWorkerService";

	public static final String EXTRA_MAX_CACHE = "com.arellomobile.android.anlib.AnLibRetrieverService.extraMaxCache";
	public static final String EXTRA_NEED_QUEUE = "com.arellomobile.android.anlib.AnLibRetrieverService.extraNeedQueue";
	public static final String EXTRA_GROUP_COUNT = "com.arellomobile.android.anlib.AnLibRetrieverService.extraGroupCount";
	public static final String EXTRA_RESOLVE_WAY = "com.arellomobile.android.anlib.AnLibRetrieverService.extraResolveWay";
	private static final ResolveWay DEFAULT_RESOLVE_WAY = ResolveWay.CANCEL_AND_QUEUE;

	private static final boolean DEFAULT_NEED_QUEUE = true;
	private static final int DEFAULT_GROUP_COUNT = 0;
	private static final int DEFAULT_MAX_CACHE = 0;

	/**
	 * True between a bind or rebind and the next unbind; workerFinish schedules a stop only while
	 * it is false.
	 */
	private boolean mBinded;
	/**
	 * Set by onStartCommand and cleared on destroy; onServiceBind uses it to start and initialise
	 * the service only when it is not yet running.
	 */
	private boolean mStarted;
	private boolean mEnableQueue;
	private int mGroupCount;
	private int mMaxCache;
	/**
	 * At most one pending worker per id; stays null when queueing is disabled, and then the
	 * queueing resolve ways throw.
	 */
	private Map<String, AbsWorker<?>> mWaiters;

	/**
	 * Finished WorkerInfo by id; null unless getMaxCacheItems returned a positive size during
	 * initService.
	 */
	private LruCache<String, WorkerInfo<?>> mMemoryCache;
	private ResolveWay mResolveWay;
	/**
	 * Number of workers started and not yet finished, across the shared pool and all groups; both
	 * stop checks read it.
	 */
	private AtomicInteger mCount = new AtomicInteger(0);

	private Group mGroups[];

	public static enum ResolveWay
	{
		CANCEL_AND_START, CONTINUE_AND_IGNORE, CONTINUE_AND_QUEUE, CANCEL_AND_QUEUE, ERROR
	}

	private static class Group
	{
		/**
		 * Workers of this group by id, in start order; a finished worker is removed, but its list
		 * stays in the map.
		 */
		public Map<String, LinkedList<AbsWorker<?>>> mGroupWorkers;
	}

	/**
	 * The current ungrouped worker for each id; the wrapper makes each single get, put or remove
	 * call synchronized.
	 */
	private final Map<String, AbsWorker<?>> mWorkers = Collections.synchronizedMap(new HashMap<String, AbsWorker<?>>());

	@Override
	protected void onServiceDestroy()
	{
		SysLog.ifi(TAG, "Destoyed");
		mStarted = false;
		super.onServiceDestroy();

		mWorkers.clear();
		if(mWaiters != null)
		{
			mWaiters.clear();
			mWaiters = null;
		}

		// mGroups is null when there are no groups, but then mGroupCount is zero and the loop is
		// skipped.
		for(int i = 0; i < mGroupCount; ++i)
		{
			Collection<LinkedList<AbsWorker<?>>> vals = mGroups[i].mGroupWorkers.values();
			for(LinkedList<AbsWorker<?>> l : vals)
				l.clear();
			mGroups[i].mGroupWorkers.clear();
		}

		stopAllExecutors();
		stopAllThreads();
	}

	@Override
	protected void onServiceBind(Intent serviceIntent)
	{
		super.onServiceBind(serviceIntent);
		mBinded = true;
		if(!mStarted)
		{
			// Starting the service as well as binding it keeps it alive after clients unbind,
			// until stopSelf runs; initService is called only on this path.
			startService(new Intent(this, getClass()));
			initService();
		}
	}

	public void onRebind(Intent intent)
	{
		mBinded = true;
		super.onRebind(intent);
	}

	public boolean onUnbind(Intent intent)
	{
		mBinded = false;
		// Stops at once if nothing is running; otherwise workerFinish stops the service after the
		// last worker ends.
		if(mCount.get() == 0)
			stopSelf();
		// Returning true makes the system call onRebind for later binds, which sets mBinded again.
		return true;
	}

	protected ExecutorService onCreateFixedExector()
	{
		// Shared pool for ungrouped workers: up to ten run at once, on threads named with a
		// running number.
		return Executors.newFixedThreadPool(10, new ThreadFactory()
		{
			private final AtomicInteger mCount = new AtomicInteger(1);

			public Thread newThread(Runnable r)
			{
				return new Thread(r, AnLibService.class.getSimpleName() + " Worker #" + mCount.getAndIncrement());
			}
		});
	}

	protected ExecutorService onCreateSerialExector(int group)
	{
		// One thread per group, so that group's workers run one after another in the order they
		// were submitted.
		return Executors.newSingleThreadExecutor(new ThreadFactory()
		{
			private final AtomicInteger mCount = new AtomicInteger(1);

			public Thread newThread(Runnable r)
			{
				return new Thread(r, AnLibService.class.getSimpleName() + " Worker #" + mCount.getAndIncrement());
			}
		});
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(mStarted)
			SysLog.ef(TAG, "Service started again");
		mStarted = true;
		SysLog.ifi(TAG, "Started");

		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service by
		// itself.
		return START_NOT_STICKY;
	}

	private void initService()
	{
		// These defaults give no cache and no groups unless a subclass overrides getMaxCacheItems;
		// the group loop reads the field, not getGroupCount.
		mMaxCache = DEFAULT_MAX_CACHE;
		mGroupCount = DEFAULT_GROUP_COUNT;
		createExecutor(onCreateFixedExector());

		if(mGroupCount > 0)
		{
			SysLog.ifi(TAG, "Enabling " + mGroupCount + " groups");
			mGroups = new Group[mGroupCount];
			for(int i = 0; i < mGroupCount; ++i)
			{
				createExecutor(i, onCreateSerialExector(i));
				mGroups[i] = new Group();
				mGroups[i].mGroupWorkers = new HashMap<String, LinkedList<AbsWorker<?>>>();
			}
		}
		else
			SysLog.ifi(TAG, "No groups enabled");

		mEnableQueue = DEFAULT_NEED_QUEUE;
		mResolveWay = null;

		if(mResolveWay == null)
			mResolveWay = DEFAULT_RESOLVE_WAY;

		// isNeedQueue can be overridden; if it returns false, mWaiters stays null.
		if(isNeedQueue())
		{
			mWaiters = Collections.synchronizedMap(new HashMap<String, AbsWorker<?>>());
			SysLog.ifi(TAG, "Queue enabled");
		}
		else
			SysLog.ifi(TAG, "No queue enabled");

		int maxItems = getMaxCacheItems();
		if(maxItems > 0)
		{
			mMemoryCache = new LruCache<String, WorkerInfo<?>>(maxItems);
			SysLog.ifi(TAG, "Cache enabled with maxItems: " + maxItems);

		}
		else
			SysLog.ifi(TAG, "No cache enabled");
	}

	protected int getGroupCount()
	{
		return mGroupCount;
	}

	protected boolean isNeedQueue()
	{
		return mEnableQueue;
	}

	public void clearCachedDate(String id)
	{
		if(mMemoryCache != null)
			mMemoryCache.remove(id);
	}

	public WorkerInfo<?> getCachedInfo(String id)
	{
		return mMemoryCache != null ? mMemoryCache.get(id) : null;
	}

	protected int getMaxCacheItems()
	{
		return mMaxCache;
	}

	/**
	 * Hook for subclasses; the default ignores both workers and returns the configured way,
	 * CANCEL_AND_QUEUE unless it is changed.
	 */
	protected ResolveWay resolveConflict(AbsWorker<?> oldRet, AbsWorker<?> newRet)
	{
		return mResolveWay;
	}

	public void startWorker(int group, String id, AbsWorker<?> newRet)
	{
		// With the default group count of zero, every grouped call throws here.
		if(group < 0 || group >= mGroupCount)
		{
			throw new IllegalArgumentException("Invalid group: " + group);
		}
		mCount.incrementAndGet();
		Group groupCont = mGroups[group];

		LinkedList<AbsWorker<?>> groupList = groupCont.mGroupWorkers.get(id);
		if(groupList == null)
		{
			groupList = new LinkedList<AbsWorker<?>>();
			groupCont.mGroupWorkers.put(id, groupList);
		}

		// Unlike the ungrouped path, there is no conflict check: several workers may share an id,
		// each is appended to the list and they run in turn on the group's thread.
		newRet.mId = id;
		newRet.mGroup = group;
		newRet.mService = new WeakReference<AnLibWorkerService>(this);
		newRet.mContext = getApplicationContext();

		groupCont.mGroupWorkers.get(id).add(newRet);
		// A new run drops any cached result for the id, so callers cannot read a stale result.
		clearCachedDate(id);

		newRet.start(getExecutor(group));
	}

	public void cancelAllWorkers(int group, String id)
	{

		if(group < 0 || group >= mGroupCount)
		{
			throw new IllegalArgumentException("Invalid group: " + group);
		}
		Group groupCont = mGroups[group];

		LinkedList<AbsWorker<?>> groupList = groupCont.mGroupWorkers.get(id);
		// This only requests cancellation; workerGroupFinish takes each worker off the list when
		// it ends.
		if(groupList != null)
			for(AbsWorker<?> w : groupList)
				w.cancel(false);
	}

	public void cancelAllWorkers(int group)
	{
		if(group < 0 || group >= mGroupCount)
		{
			throw new IllegalArgumentException("Invalid group: " + group);
		}
		Group groupCont = mGroups[group];

		Collection<LinkedList<AbsWorker<?>>> values = groupCont.mGroupWorkers.values();
		for(LinkedList<AbsWorker<?>> l : values)
			for(AbsWorker<?> w : l)
				w.cancel(false);
	}

	public void startWorker(String id, AbsWorker<?> newRet)
	{
		// Example with the default CANCEL_AND_QUEUE: worker A is running for id x and B arrives,
		// so A is cancelled and B waits in mWaiters; when A finishes, workerFinish removes A and
		// calls this method with B, which then finds no entry and starts.
		AbsWorker<?> oldRet = mWorkers.get(id);
		if(oldRet != null)
			if(oldRet.isCancelled())
				mWorkers.remove(id);
			else
			{
				ResolveWay resolvedWay = resolveConflict(oldRet, newRet);

				// Queued workers are not counted in mCount. They are counted only when
				// workerFinish starts them. A second queued worker for the same id replaces the
				// first. A cancelled worker is uncounted by workerFinish when it ends.
				switch(resolvedWay)
				{
					case CANCEL_AND_START:
						SysLog.df(TAG, "Resolved CancelAndStart: " + id);
						oldRet.cancel(false);
						// Removed now so the new worker takes the slot; when the old one finishes,
						// workerFinish leaves the slot alone because it no longer holds the
						// finished worker.
						mWorkers.remove(id);
						break;
					case CONTINUE_AND_IGNORE:
						SysLog.df(TAG, "Resolved ConitnueAndIngore: " + id);
						return;
					case CONTINUE_AND_QUEUE:
						if(mWaiters == null)
							throw new IllegalStateException("Queue not enabled");
						SysLog.df(TAG, "Resolved ContinueAndQueue: " + id);
						mWaiters.put(id, newRet);
						return;
					case CANCEL_AND_QUEUE:
						if(mWaiters == null)
							throw new IllegalStateException("Queue not enabled");
						SysLog.df(TAG, "Resolved CancelAndQueue: " + id);
						oldRet.cancel(false);
						mWaiters.put(id, newRet);
						return;
					case ERROR:
						throw new IllegalStateException("Worker with id: " + id + " already exists");
				}
			}
		mCount.incrementAndGet();
		newRet.mId = id;
		newRet.mService = new WeakReference<AnLibWorkerService>(this);
		newRet.mContext = getApplicationContext();
		mWorkers.put(newRet.getId(), newRet);
		clearCachedDate(id);

		newRet.start(getExecutor());
	}

	public void cancelWorker(String id)
	{
		// The cancelled worker is uncounted by workerFinish when it ends.
		AbsWorker<?> worker = mWorkers.get(id);
		if(worker != null)
			worker.cancel(false);
	}

	private <Result> void workerGroupFinish(AbsWorker<Result> worker)
	{
		final String id = worker.getId();
		final int group = worker.getGroup();

		worker.destroy();

		// The list for this id was created by the grouped startWorker.
		Group groupCont = mGroups[group];
		LinkedList<AbsWorker<?>> groupList = groupCont.mGroupWorkers.get(id);

		groupList.remove(worker);
	}

	<Result> void workerFinish(AbsWorker<Result> worker)
	{
		int remaining = mCount.decrementAndGet();

		// Posted to the main thread, so the count is checked again after this method has finished,
		// including starting any waiter.
		if(remaining == 0 && !mBinded)
		{
			mainHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					if(mCount.get() == 0)
						stopSelf();
				}
			});
		}

		// Ungrouped workers report group -1; grouped workers are only taken off their list and are
		// never cached or followed by a waiter.
		if(worker.getGroup() != -1)
		{
			workerGroupFinish(worker);
		}
		else
		{
			final String id = worker.getId();
			final boolean needCacheData = worker.isNeedCacheData();

			// Only ungrouped workers that ask for it are cached; an older entry for the id is
			// replaced, and the info is marked cached so readers can tell it apart from a live
			// worker's info.
			if(mMemoryCache != null && needCacheData)
			{
				WorkerInfo<?> cached = mMemoryCache.get(id);
				if(cached != null)
				{
					SysLog.wf(TAG, "Removing previously cached Info");
					mMemoryCache.remove(id);
				}

				cached = worker.getInfo();
				cached.mCached = true;
				mMemoryCache.put(id, cached);
			}
			else if(needCacheData)
				SysLog.df(TAG, "Could not cache worker - no Cache enabled: " + id);

			worker.destroy();
			// A newer worker registered under the same id stays.
			if(mWorkers.get(id) == worker)
				mWorkers.remove(id);

			if(mWaiters != null)
			{
				AbsWorker<?> waiter = mWaiters.get(id);
				if(waiter != null)
				{
					SysLog.df(TAG, "Starting waiter: " + id);
					mWaiters.remove(id);
					// Re-enters startWorker, which finds no live worker for the id, starts the
					// waiter and raises mCount again.
					startWorker(id, waiter);
				}
			}
		}
	}

	public boolean checkWorker(String id)
	{
		// True when a live worker exists, or when the cached info is STARTED, COMPLETED, FAILED or
		// CANCELLED, and that state is then dispatched; cached UNKNOWN or PENDING info gives false
		// with no event.
		boolean res = false;
		WorkerInfo<?> info = getWorkerInfo(id);
		if(info == null)
		{
			info = getCachedInfo(id);
			if(info != null)
				switch(info.getState())
				{
					case STARTED:
						res = true;
						dispatchServiceEvent(WorkerInfo.Event.STARTED, info);
						break;
					case COMPLETED:
						res = true;
						dispatchServiceEvent(WorkerInfo.Event.COMPLETED, info);
						break;
					case FAILED:
						res = true;
						dispatchServiceEvent(WorkerInfo.Event.FAILED, info);
						break;
					case CANCELLED:
						res = true;
						dispatchServiceEvent(WorkerInfo.Event.CANCELLED, info);
						break;
				}
		}
		else
		{
			// A live worker was found, so it reports its own current state.
			mWorkers.get(id).notifyState();
			res = true;
		}
		return res;
	}

	public AbsWorker<?> getWorker(String id)
	{
		return mWorkers.get(id);
	}

	public WorkerInfo<?> getWorkerInfo(String id)
	{
		AbsWorker<?> worker = mWorkers.get(id);
		return worker == null ? null : worker.getInfo();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// Under memory pressure, cached results are dropped; running workers are not touched.
		if(mMemoryCache != null)
			mMemoryCache.evictAll();
	}
}
