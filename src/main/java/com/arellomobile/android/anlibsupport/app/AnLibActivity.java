/*
 * Base activity that wires its helpers together: an image cacher, an ApplicationClient for caches,
 * networker and database, an Injector run at lifecycle steps, a ServiceManager for bound services,
 * and a LoaderController for loaders. It tracks whether instance state has been saved, so fragment
 * transactions are committed at once or queued until onResume. Service connections and service
 * events are turned into calls to overridable hooks. Worker calls go to a WorkerServiceClientImpl
 * that holds the connected worker service, and loader calls go through the LoaderController with
 * this activity as default listener.
 */
package com.arellomobile.android.anlibsupport.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.arellomobile.android.anlibsupport.async.AbsLoader;
import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.arellomobile.android.anlibsupport.async.WorkerInfo;
import com.arellomobile.android.anlibsupport.imagecache.ImageCache;
import com.arellomobile.android.anlibsupport.imagecache.ImageCacher;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.arellomobile.android.anlibsupport.network.AnLibLoader;
import com.arellomobile.android.anlibsupport.network.AnLibNetworker;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class AnLibActivity extends FragmentActivity implements
		AbsLoader.LoaderListener, ServiceManager.ServiceManagerListener,
		AnLibService.OnServiceEventListener, IApplicationClient, WorkerServiceClient {

	private static final String TAG = "AnLibActivity";

	/**
	 * Created in onCreate and restored from the saved bundle there; written back to the bundle in
	 * onSaveInstanceState.
	 */
	LoaderController mLoaderController;
	private Handler mMainHandler;
	private ApplicationClient mAppClient;
	private ImageCacher mImageCacher;
	private OrmLiteSqliteOpenHelper mHelper;
	private ServiceManager mServiceManager;
	/**
	 * Cleared only in onStop and onDestroy; decides whether a newly connected service gets this
	 * activity as event listener.
	 */
	private boolean mNotStopped;
	private Injector mInjector;

	/**
	 * Holds the connected worker service and serves every WorkerServiceClient call; mInvalid is
	 * set when a second worker service connects while one is already held.
	 */
	private final WorkerServiceClientImpl mRetClient = new WorkerServiceClientImpl();

	/**
	 * All helpers are created before super.onCreate, where the support library restores fragments,
	 * so restored fragments can reach them. The loader controller restores its state from the same
	 * bundle.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mImageCacher = new ImageCacher(this);
		mMainHandler = new Handler();
		mAppClient = new ApplicationClient(this);
		mNotStopped = true;
		mInjector = Injector.init(this);
		mServiceManager = new ServiceManager(this);
		mSavedState = false;
		mLoaderController = new LoaderController(getSupportLoaderManager());
		mLoaderController.restore(savedInstanceState);
		mInjector.applyOnActivityCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		getSupportLoaderManager();
	}

	public Handler mainHandler() {
		return mMainHandler;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mInjector.applyOnActivityContentChange();
	}

	/**
	 * Transactions queued by deferCommit while state is saved; run on the next onResume, or
	 * discarded in onStop.
	 */
	private final List<DeferredCommit> mDeferredCommits = new ArrayList<DeferredCommit>();

	/**
	 * Registers this activity on every service the manager lists, including services that
	 * connected while it was stopped.
	 */
	@Override
	protected void onStart() {
		for (AnLibService service : mServiceManager.getAllServices()) {
			service.addOnServiceEventListener(this);
		}
		mInjector.applyOnActivityStart();
		super.onStart();
		mNotStopped = true;
		mSavedState = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Queued commits run only after super.onResume, and the queue is then emptied so none runs
		// twice.
		for (DeferredCommit commit : mDeferredCommits) {
			commit.run();
		}
		mDeferredCommits.clear();

		mNotStopped = true;
		mSavedState = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mNotStopped = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mSavedState = false;
	}

	/**
	 * Commits with state loss allowed while no state is saved; otherwise keeps the transaction for
	 * onResume. A transaction still queued at onStop is discarded there.
	 */
	public void deferCommit(FragmentTransaction transaction) {
		if (isCommitable()) {
			transaction.commitAllowingStateLoss();
		} else {
			mDeferredCommits.add(new DeferredCommit(transaction));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mInjector.applyOnActivitySaveInstanceState(outState);
		mLoaderController.save(outState);
		mSavedState = true;
	}

	public void bindService(Class<? extends AnLibService> clazz) {
		// Binding is skipped with a warning when a connection for this class already exists, so a
		// class is bound at most once through here.
		if (!mServiceManager.hasConnection(clazz)) {
			ServiceManager.checkService(this, clazz);
			bindService(new Intent(this, clazz),
					mServiceManager.getConnection(clazz),
					Context.BIND_AUTO_CREATE);
		} else {
			SysLog.wf(TAG, "Reqested service connection already exists.");
		}
	}

	public void unbindService(Class<? extends AnLibService> clazz) {
		// The held worker service is forgotten first when its class matches, and mInvalid is
		// cleared with it.
		if (mRetClient.mService != null
				&& mRetClient.mService.getClass().equals(clazz)) {
			mRetClient.mService = null;
			mRetClient.mInvalid = false;
		}

		if (mServiceManager.hasConnection(clazz)) {
			unbindService(mServiceManager.getConnection(clazz));
			mServiceManager.removeConnection(clazz);
		} else {
			SysLog.wf(TAG, "Tried unbind not existed service connection");
		}
	}

	public AnLibService getService(String className) {
		return mServiceManager.getService(className);
	}

	@SuppressWarnings("unchecked")
	public <T extends AnLibService> T getService(Class<T> type) {
		return (T) mServiceManager.getService(type);
	}

	/**
	 * Actions -1 and -2 are posted by onServiceConnected and onServiceDisconnected. Worker job
	 * actions are resolved from the WorkerInfo carried in the event data, and other actions are
	 * ignored.
	 */
	@Override
	public void onServiceEvent(AnLibService service,
			ServiceEvent serviceEvent) {
		switch (serviceEvent.getAction()) {
		// worker job events
		case WorkerInfo.Event.CANCELLED:
		case WorkerInfo.Event.FAILED:
		case WorkerInfo.Event.COMPLETED:
		case WorkerInfo.Event.STARTED:
			resolveJobEvent(serviceEvent);
			break;
		// service connected
		case -1:
			if (service instanceof AnLibWorkerService) {
				onWorkerServiceConnect((AnLibWorkerService) service);
			} else {
				onServiceConnect(service);
			}
			break;
		// service disconnected
		case -2:
			if (service instanceof AnLibWorkerService) {
				onWorkerServiceDisconnect((AnLibWorkerService) service);
			} else {
				onServiceDisconnect(service);
			}
			break;
		}
	}

	protected void onServiceConnect(AnLibService service) {

	}

	protected void onServiceDisconnect(AnLibService service) {

	}

	protected void onWorkerServiceConnect(AnLibWorkerService service) {

	}

	protected void onWorkerServiceDisconnect(AnLibWorkerService service) {

	}
	
	/**
	 * The event data must be a WorkerInfo; its state picks which onWorker hook receives the id.
	 */
	private void resolveJobEvent(ServiceEvent event) {
		@SuppressWarnings("rawtypes")
		WorkerInfo info = (WorkerInfo) event.getData();
		switch (info.getState()) {
		case STARTED:
			onWorkerStart(info.getId());
			break;
		case COMPLETED:
			onWorkerComplete(info.getId(), info);
			break;
		case FAILED:
			onWorkerFail(info.getId(), info);
			break;
		case CANCELLED:
			onWorkerCancel(info.getId());
			break;
		}
	}

	public void onWorkerStart(String id) {

	}

	public void onWorkerComplete(String id, WorkerInfo<?> info) {

	}

	public void onWorkerFail(String id, WorkerInfo<?> info) {

	}

	public void onWorkerCancel(String id) {

	}

	/**
	 * See {@link WorkerServiceClient#checkAndInitWorker(String, AbsWorker)}
	 */
	@Override
	public void checkAndInitWorker(String id, AbsWorker<?> worker) {
		mRetClient.checkAndInitWorker(id, worker);
	}

	/**
	 * See
	 * {@link WorkerServiceClient#checkAndInitWorker(String, WorkerFactory)}
	 */
	@Override
	public void checkAndInitWorker(String id, WorkerFactory factory) {
		mRetClient.checkAndInitWorker(id, factory);
	}

	/**
	 * See {@link WorkerServiceClient#initWorker(int, String, AbsWorker)}
	 */
	@Override
	public void initWorker(int group, String id, AbsWorker<?> worker) {
		mRetClient.initWorker(group, id, worker);
	}

	/**
	 * See {@link WorkerServiceClient#cancelAllWorkers(int)}
	 */
	@Override
	public void cancelAllWorkers(int group) {
		mRetClient.cancelAllWorkers(group);
	}

	/**
	 * See {@link WorkerServiceClient#cancelAllWorkers(int, String)}
	 */
	@Override
	public void cancelAllWorkers(int group, String id) {
		mRetClient.cancelAllWorkers(group, id);
	}

	/**
	 * See {@link WorkerServiceClient#initWorker(String, AbsWorker)}
	 */
	@Override
	public void initWorker(String id, AbsWorker<?> worker) {
		mRetClient.initWorker(id, worker);
	}

	/**
	 * See {@link WorkerServiceClient#initWorker(String, WorkerFactory)}
	 */
	@Override
	public void initWorker(String id, WorkerFactory factory) {
		mRetClient.initWorker(id, factory);
	}

	/**
	 * See {@link WorkerServiceClient#restartWorker(String, AbsWorker)}
	 */
	@Override
	public void restartWorker(String id, AbsWorker<?> worker) {
		mRetClient.restartWorker(id, worker);
	}

	/**
	 * See {@link WorkerServiceClient#cancelWorker(String)}
	 */
	@Override
	public void cancelWorker(String id) {
		mRetClient.cancelWorker(id);
	}

	/**
	 * See {@link WorkerServiceClient#getWorker(String)}
	 */
	@Override
	public AbsWorker<?> getWorker(String id) {
		return mRetClient.getWorker(id);
	}

	/**
	 * See {@link WorkerServiceClient#getWorkerService()}
	 */
	@Override
	public AnLibWorkerService getWorkerService() {
		return mRetClient.getWorkerService();
	}

	@Override
	public final void onServiceConnected(String className,
			AnLibService service) {
		// A service connecting after onStop gets no listener here; the next onStart adds it.
		if (mNotStopped) {
			service.addOnServiceEventListener(this);
		}

		// Only the first worker service is kept; another one arriving while one is held marks the
		// client invalid instead of replacing it.
		if (service instanceof AnLibWorkerService) {
			if (mRetClient.mService != null) {
				mRetClient.mInvalid = true;
			} else {
				mRetClient.mService = (AnLibWorkerService) service;
			}
		}

		onServiceEvent(service, new ServiceEvent(className,
				-1, null));
	}

	@Override
	public final void onServiceDisconnected(String className) {
		AnLibService service = null;
		// The disconnecting class name is compared with the simple class name of the held worker
		// service.
		if (mRetClient.mService != null
				&& className.equals(mRetClient.mService.getClass()
						.getSimpleName())) {
			service = mRetClient.mService;
			mRetClient.mService = null;
			mRetClient.mInvalid = false;
		}
		// The worker service is passed on, so this dispatch reaches onWorkerServiceDisconnect
		// for it; any other service reaches onServiceDisconnect(null).
		onServiceEvent(service, new ServiceEvent(className,
				-2, null));
	}

	public Fragment findFragment(String tag) {
		return FragmentHelper.findFragment(getSupportFragmentManager(), tag);
	}

	public Fragment findFragment(int id) {
		return FragmentHelper.findFragment(getSupportFragmentManager(), id);
	}

	public boolean hasFragment(String tag) {
		return FragmentHelper.hasFragment(getSupportFragmentManager(), tag);
	}

	public boolean hasFragment(int id) {
		return FragmentHelper.hasFragment(getSupportFragmentManager(), id);
	}

	public void addFragment(String tag, Fragment fragment) {
		FragmentHelper.addFragment(getSupportFragmentManager(), tag, fragment);
	}

	public void addFragmentLoss(String tag, Fragment fragment) {
		FragmentHelper.addFragmentLoss(getSupportFragmentManager(), tag,
				fragment);
	}

	public void addFragment(String tag, Fragment fragment, int containerResId) {
		FragmentHelper.addFragment(getSupportFragmentManager(), tag, fragment,
				containerResId);
	}

	public void addFragmentLoss(String tag, Fragment fragment,
			int containerResId) {
		FragmentHelper.addFragmentLoss(getSupportFragmentManager(), tag,
				fragment, containerResId);
	}

	/**
	 * These two-argument forms pass this activity as listener, so results arrive at
	 * onLoaderComplete and onLoaderFail.
	 */
	public <Result> AbsLoader<Result> initLoader(int id,
			AbsLoader<Result> loader) {
		return initLoader(id, loader, this);
	}

	public <Result> AnLibLoader<Result> restartLoader(int id,
			AnLibLoader<Result> loader) {
		return restartLoader(id, loader, this);
	}

	@Override
	public ImageCache getDiskImageCache() {
		return mAppClient.getDiskImageCache();
	}

	@Override
	public AnLibApplication getAnLibApplication() {
		return mAppClient.getAnLibApplication();
	}

	@Override
	public ImageCache getMemImageCache() {
		return mAppClient.getMemImageCache();
	}

	/**
	 * The helper is fetched once and cached until releaseDBHelpder or onDestroy lets it go.
	 */
	@Override
	public OrmLiteSqliteOpenHelper getDBHelper() {
		if (mHelper == null) {
			mHelper = mAppClient.getDBHelper();
		}
		return mHelper;
	}

	@Override
	public void releaseDBHelpder() {
		if (mHelper != null) {
			mAppClient.releaseDBHelpder();
			mHelper = null;
		}
	}

	@Override
	public AnLibNetworker getNetworker() {
		return mAppClient.getNetworker();
	}

	public final DialogFactory getDialogFactory() {
		if (getApplication() instanceof AnLibApplication) {
			return ((AnLibApplication) getApplication()).getDialogFactory();
		} else {
			throw new IllegalStateException(
					"Could not get DialogFactoroy: application does not extends AnLibApplication");
		}
	}

	/**
	 * A new DialogShower is built on each call. Both dialog getters throw IllegalStateException
	 * unless the application is an AnLibApplication.
	 */
	public final DialogShower getDialogShower() {
		if (getApplication() instanceof AnLibApplication) {
			DialogFactory factory = ((AnLibApplication) getApplication())
					.getDialogFactory();
			return new DialogShower(getSupportFragmentManager(), factory);
		} else {
			throw new IllegalStateException(
					"Could not get Dialogshower: application does not extends AnLibApplication");
		}
	}

	/**
	 * Listener removal mirrors onStart. The activity is then marked saved, so later deferCommit
	 * calls queue, and pending commits and image tasks are dropped.
	 */
	@Override
	protected void onStop() {
		for (AnLibService service : mServiceManager.getAllServices()) {
			service.removeOnServiceEventListener(this);
		}
		mInjector.applyOnActivityStop();
		super.onStop();
		mSavedState = true;
		mNotStopped = false;
		mDeferredCommits.clear();
		mImageCacher.cancelTasks();
	}

	@Override
	protected void onDestroy() {
		mInjector.applyOnActivityDestroy();
		super.onDestroy();
		mNotStopped = false;
		// Releases through the application only when this activity holds a helper and the
		// application is a DBHelperApplication.
		if (mHelper != null && getApplication() instanceof DBHelperApplication) {
			((DBHelperApplication) getApplication()).releaseDBHelper();
			mHelper = null;
		}
	}

	/**
	 * Set by onSaveInstanceState and onStop; cleared in onCreate, onStart, onRestart and onResume.
	 */
	private boolean mSavedState;

	public boolean isCommitable() {
		return !mSavedState;
	}

	@Override
	public void onLoaderComplete(int id, Object data) {

	}

	@Override
	public void onLoaderFail(int id, Exception exception) {

	}

	@Override
	public void onLoaderDestroy(int id) {

	}

	public final int getFreeLoaderId() {
		return mLoaderController.getFreeLoaderId();
	}

	public final int getLoaderId(String tag) {
		return mLoaderController.getLoaderId(tag);
	}

	public final <Result> AbsLoader<Result> initLoader(int id,
			AbsLoader<Result> loader, AbsLoader.LoaderListener callback) {
		return mLoaderController.initLoader(id, loader, callback);
	}

	@SuppressWarnings("unchecked")
	public <Result> AbsLoader<Result> getLoader(int id) {
		return (AbsLoader<Result>) mLoaderController.getLoader(id);
	}

	public void destroyLoader(int id) {
		mLoaderController.destroyLoader(id);
	}

	public final <Result> AnLibLoader<Result> restartLoader(int id,
			AnLibLoader<Result> loader, AbsLoader.LoaderListener callback) {
		return mLoaderController.restartLoader(id, loader, callback);
	}

	public ImageCacher getImageCacher() {
		return mImageCacher;
	}

}
