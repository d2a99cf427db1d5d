/*
 * Each call first goes through service(), which returns the connected service or throws, then
 * forwards to it. The starting calls differ only in their check: checkAndInitWorker asks the
 * service's checkWorker, initWorker without a group skips a live, uncancelled worker, and
 * restartWorker and the group initWorker start unconditionally.
 */
package com.arellomobile.android.anlibsupport.app;

import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;

/**
 * Forwards the worker calls to the connected AnLibWorkerService, which the owning activity or
 * fragment sets in mService. A call with no service, or after a second worker service connected
 * (mInvalid), throws IllegalStateException. getWorkerService only returns the field.
 */
class WorkerServiceClientImpl implements WorkerServiceClient
{
	AnLibWorkerService mService;
	boolean mInvalid;

	private AnLibWorkerService service()
	{
		if (mService == null)
		{
			throw new IllegalStateException("No AnLibWorkerService connected");
		}
		// Checked after the null test, so with no service the no-service message is the one
		// thrown.
		if (mInvalid)
		{
			throw new IllegalStateException("More than one AnLibWorkerService connected");
		}
		return mService;
	}

	/**
	 * A cancelled worker that getWorker still returns counts as not running, so initWorker starts
	 * a new one in its place.
	 */
	private boolean isRunning(AnLibWorkerService service, String id)
	{
		AbsWorker<?> worker = service.getWorker(id);
		return worker != null && !worker.isCancelled();
	}

	@Override
	public void checkAndInitWorker(String id, AbsWorker<?> worker)
	{
		AnLibWorkerService service = service();
		if (!service.checkWorker(id))
		{
			service.startWorker(id, worker);
		}
	}

	@Override
	public void checkAndInitWorker(String id, WorkerFactory factory)
	{
		AnLibWorkerService service = service();
		if (!service.checkWorker(id))
		{
			// The factory runs only after checkWorker returns false, so no worker is built when
			// one is live or a result is cached.
			service.startWorker(id, factory.createWorker());
		}
	}

	@Override
	public void initWorker(int group, String id, AbsWorker<?> worker)
	{
		service().startWorker(group, id, worker);
	}

	@Override
	public void cancelAllWorkers(int group)
	{
		service().cancelAllWorkers(group);
	}

	@Override
	public void cancelAllWorkers(int group, String id)
	{
		service().cancelAllWorkers(group, id);
	}

	@Override
	public void initWorker(String id, AbsWorker<?> worker)
	{
		AnLibWorkerService service = service();
		if (!isRunning(service, id))
		{
			service.startWorker(id, worker);
		}
	}

	@Override
	public void initWorker(String id, WorkerFactory factory)
	{
		AnLibWorkerService service = service();
		if (!isRunning(service, id))
		{
			service.startWorker(id, factory.createWorker());
		}
	}

	@Override
	public void restartWorker(String id, AbsWorker<?> worker)
	{
		service().startWorker(id, worker);
	}

	@Override
	public void cancelWorker(String id)
	{
		service().cancelWorker(id);
	}

	@Override
	public AbsWorker<?> getWorker(String id)
	{
		return service().getWorker(id);
	}

	@Override
	public AnLibWorkerService getWorkerService()
	{
		// Skips service(), so it returns null instead of throwing, and returns the service even
		// when mInvalid is set.
		return mService;
	}
}
