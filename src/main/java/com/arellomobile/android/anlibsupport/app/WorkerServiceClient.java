package com.arellomobile.android.anlibsupport.app;

import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;

/**
 * The worker calls an activity or fragment forwards to its connected AnLibWorkerService.
 */
public interface WorkerServiceClient
{
	/**
	 * Builds a worker only when one is to be started.
	 */
	interface WorkerFactory
	{
		AbsWorker<?> createWorker();
	}

	/**
	 * Starts the worker only when AnLibWorkerService.checkWorker finds nothing for the id, neither
	 * a live worker nor a cached result.
	 */
	void checkAndInitWorker(String id, AbsWorker<?> worker);

	void checkAndInitWorker(String id, WorkerFactory factory);

	/**
	 * Starts the worker in the given group.
	 */
	void initWorker(int group, String id, AbsWorker<?> worker);

	void cancelAllWorkers(int group);

	void cancelAllWorkers(int group, String id);

	/**
	 * Starts the worker unless one with that id is running.
	 */
	void initWorker(String id, AbsWorker<?> worker);

	void initWorker(String id, WorkerFactory factory);

	/**
	 * Starts the worker; the service's conflict rule settles one already running with that id.
	 */
	void restartWorker(String id, AbsWorker<?> worker);

	void cancelWorker(String id);

	AbsWorker<?> getWorker(String id);

	AnLibWorkerService getWorkerService();
}
