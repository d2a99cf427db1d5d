/*
 * A base support fragment that connects Android lifecycle callbacks to a service manager, an
 * injector, a loader controller, a worker-service delegate, an image cacher and an application
 * client. onAttach creates the handler, image cacher, application client and service manager.
 * onCreate either borrows the host AnLibActivity's loader controller or leaves creating one to
 * onActivityCreated. Bound services report connection changes and events through onServiceEvent,
 * which fans out to overridable hooks. The flags mSavedState and mNotStopped, set across the
 * lifecycle, decide whether transactions commit now or wait for onResume, and whether a newly
 * connected service gets this fragment as a listener.
 */
package com.arellomobile.android.anlibsupport.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

/**
 * Implements the listener interfaces so the service manager and services call back into it. Every
 * WorkerServiceClient method is forwarded to mRetClient.
 */
public class AnLibFragment extends Fragment implements ServiceManager.ServiceManagerListener,
    AnLibService.OnServiceEventListener, IApplicationClient, AbsLoader.LoaderListener, WorkerServiceClient {

    private static final String TAG = "AnLibFragment";

    /**
     * True after onSaveInstanceState or onStop and false again after onAttach, onCreate, onStart
     * or onResume. isCommitable returns its negation, which deferCommit uses to choose between
     * committing now and queuing.
     */
    private boolean mSavedState;
    /**
     * True from attach through pause and false after onStop, onDestroyView or onDestroy.
     * onServiceConnected registers this fragment as a service listener only while it is true,
     * because onStart registers listeners itself.
     */
    private boolean mNotStopped;

    private Injector mInjector;
    private ServiceManager mServiceManager;
    private Handler mMainHandler;
    public Handler mainHandler() {
        return mMainHandler;
    }

    private ApplicationClient mAppClient;
    private OrmLiteSqliteOpenHelper mHelper;
    /**
     * Either the host activity's controller, taken in onCreate, or this fragment's own, created in
     * onActivityCreated. Until one of those runs it is null, and the loader shortcuts below throw
     * NullPointerException.
     */
    LoaderController mLoaderController;
    
    /**
     * Read in onCreate, onActivityCreated and onSaveInstanceState, so changing it after onCreate
     * leaves the controller choice already made.
     */
    private boolean mUseActivityLoaderManager;
    
    /**
     * When true, the fragment uses the loader controller of its hosting AnLibActivity
     * instead of creating its own from the fragment's LoaderManager.
     */
    public void setUseActivityLoaderManager(boolean useParentLoaderManager) {
        this.mUseActivityLoaderManager = useParentLoaderManager;
    }
    public boolean isUseActivityLoaderManager() {
        return mUseActivityLoaderManager;
    }
    
    /**
     * Final and created in the constructor. Its mService field is set by onServiceConnected and
     * cleared by onServiceDisconnected, so worker calls go to the currently connected worker
     * service.
     */
    private final WorkerServiceClientImpl mRetClient;
    
    private ImageCacher mImageCacher;
    
    /**
     * Shared loader mode is the default, so onCreate throws unless the host is an AnLibActivity or
     * setUseActivityLoaderManager(false) was called before onCreate.
     */
    public AnLibFragment() {
        super();
        mRetClient = new WorkerServiceClientImpl();
        mUseActivityLoaderManager = true;
    }
   
    /**
     * Returns service by it's name
     * 
     * @param name class name
     * @return AnLibService
     */
    public AnLibService getService(String name) {
        // mServiceManager is created in onAttach, so this lookup, like the other service methods,
        // needs an attached fragment.
        return mServiceManager.getService(name);
    }
    
    /**
     * Returns service by it's class
     * 
     * @param cls AnLibService class
     * @return AnLibService object 
     */
    @SuppressWarnings("unchecked")
    public <T extends AnLibService> T getService(Class<T> cls) {
        return (T) mServiceManager.getService(cls);
    }
    
    /**
     * Connects service to activity
     * 
     * @param cls AnLibService class
     */
    public void bindService(Class<? extends AnLibService> cls) {
        // When the fragment is detached, checkExistsActivity logs an error and the bind is skipped
        // instead of failing.
        if(checkExistsActivity()) {
            // A second bind for a class that already has a connection is only logged, not
            // repeated.
            if(!mServiceManager.hasConnection(cls)) {
                // BIND_AUTO_CREATE starts the service if it is not running. The connection object
                // comes from the ServiceManager, keyed by the service class.
                getActivity().bindService(new Intent(getActivity(), cls), mServiceManager.getConnection(cls),
                        Context.BIND_AUTO_CREATE);
            } else {
                SysLog.wf(TAG, "Reqested service connection already exists.");
            }
        }
    }
    
    /**
     * Unbind service from activity
     * 
     * @param cls AnLibService class
     */
    public void unbindService(Class<? extends AnLibService> cls) {
        if(checkExistsActivity()) {
            if(mServiceManager.hasConnection(cls)) {
                getActivity().unbindService(mServiceManager.getConnection(cls));
                // Dropping the connection after unbinding lets a later bindService for the same
                // class pass the hasConnection check and bind again.
                mServiceManager.removeConnection(cls);
            } else {
                SysLog.wf(TAG, "Tried unbind not existed service connection");
            }
        }
    }
    
    /**
     * All events, thrown by service are threw this method.
     * 
     * @param service AnLibService that throw event
     * @param event ServiceEvent object
     */
    @Override
    public void onServiceEvent(AnLibService service, ServiceEvent event) {
        // Actions -1 and -2 are created locally by onServiceConnected and onServiceDisconnected.
        // The four worker event constants go to resolveJobEvent, and any other action is ignored.
        switch (event.getAction()) {
        case -1: // service connected
            // The runtime type of the service decides between the worker-service hook and the
            // generic hook.
            if(service instanceof AnLibWorkerService) {
                onWorkerServiceConnect((AnLibWorkerService) service);
            } else {
                onServiceConnect(service);
            }
            break;
        
        case -2: // service disconnected
            if(service instanceof AnLibWorkerService) {
                onWorkerServiceDisconnect((AnLibWorkerService) service);
            } else {
                onServiceDisconnect(service);
            }
            break;
            
        // worker events
        case WorkerInfo.Event.CANCELLED:
        case WorkerInfo.Event.FAILED:
        case WorkerInfo.Event.COMPLETED:
        case WorkerInfo.Event.STARTED:
            resolveJobEvent(event);
            break;

        default:
            break;
        }
        
    }
    
    protected void onServiceConnect(AnLibService service) { }

    protected void onServiceDisconnect(AnLibService service) { }

    protected void onWorkerServiceConnect(AnLibWorkerService service) { }

    protected void onWorkerServiceDisconnect(AnLibWorkerService service) { }

    private void resolveJobEvent(ServiceEvent event) {
        // The event data is cast to WorkerInfo, and the hook is chosen from info.getState() rather
        // than from the event action.
        WorkerInfo<?> info = (WorkerInfo<?>) event.getData();
        switch (info.getState()) {
        case STARTED:
            onWorkerStart(info.getId());
            break;
        case COMPLETED:
            onWorkerComplete(info.getId(), info);
            break;
        case CANCELLED:
            onWorkerCancel(info.getId());
            break;
        case FAILED:
            onWorkerFail(info.getId(), info);
            break;
        default:
            break;
        }
    }
    
    /**
     * Empty by default; subclasses override these to react to worker state changes reported by the
     * worker service.
     */
    public void onWorkerStart(String id) { }

    public void onWorkerComplete(String id, WorkerInfo<?> info) { }

    public void onWorkerFail(String id, WorkerInfo<?> info) { }

    public void onWorkerCancel(String id) { }
    
    @Override
    public void checkAndInitWorker(String id, AbsWorker<?> worker) {
        mRetClient.checkAndInitWorker(id, worker);
    }

    @Override
    public void checkAndInitWorker(String id, WorkerServiceClient.WorkerFactory factory) {
        mRetClient.checkAndInitWorker(id, factory);
    }

    @Override
    public void initWorker(int group, String id, AbsWorker<?> worker) {
        mRetClient.initWorker(group, id, worker);
    }

    @Override
    public void cancelAllWorkers(int group) {
        mRetClient.cancelAllWorkers(group);
    }

    @Override
    public void cancelAllWorkers(int group, String id) {
        mRetClient.cancelAllWorkers(group, id);
    }

    @Override
    public void initWorker(String id, AbsWorker<?> worker) {
        mRetClient.initWorker(id, worker);
    }

    @Override
    public void initWorker(String id, WorkerFactory factory) {
        mRetClient.initWorker(id, factory);
    }

    @Override
    public void restartWorker(String id, AbsWorker<?> worker) {
        mRetClient.restartWorker(id, worker);
    }

    @Override
    public void cancelWorker(String id) {
        mRetClient.cancelWorker(id);
    }
    
    @Override
    public AbsWorker<?> getWorker(String id) {
        return mRetClient.getWorker(id);
    }

    @Override
    public AnLibWorkerService getWorkerService() {
        return mRetClient.getWorkerService();
    }
    
    @Override
    public final void onServiceConnected(String name, AnLibService service) {
        // While stopped, the listener is not added here; onStart adds it later for the services
        // the manager returns.
        if(mNotStopped) service.addOnServiceEventListener(this);
        
        if(service instanceof AnLibWorkerService) {
            // Storing the worker service in the delegate is what lets initWorker, cancelWorker and
            // the other worker calls reach it.
            mRetClient.mService = (AnLibWorkerService) service;
        }
           
        // A synthetic action -1 routes through onServiceEvent, so the connect hooks fire the same
        // way as other service events.
        onServiceEvent(service, new ServiceEvent(name, -1, null));
    }
    
    @Override
    public final void onServiceDisconnected(String name) {
        
        AnLibService service = null;
        // The stored worker reference is cleared only when the disconnected name equals the simple
        // class name of the stored worker service. For any other name, service stays null.
        if (mRetClient != null && mRetClient.getWorkerService() != null
                && name.equals(mRetClient.getWorkerService().getClass().getSimpleName())) {
           service = mRetClient.mService;
           mRetClient.mService = null; 
        }
        
        // The worker service is passed on, so onWorkerServiceDisconnect runs for it; any other
        // service arrives as onServiceDisconnect(null).
        onServiceEvent(service, new ServiceEvent(name, -2, null));
    }
    
    // child fragment shortcuts
    
    public Fragment findFragment(String tag) {
        // These shortcuts use getChildFragmentManager, so they find and add fragments nested
        // inside this fragment, not fragments in the activity.
        return FragmentHelper.findFragment(getChildFragmentManager(), tag);
    }
    
    public Fragment findFragment(int id) {
        return FragmentHelper.findFragment(getChildFragmentManager(), id);
    }
    
    public boolean hasFragment(String tag) {
        return FragmentHelper.hasFragment(getChildFragmentManager(), tag);
    }
    
    public boolean hasFragment(int id) {
        return FragmentHelper.hasFragment(getChildFragmentManager(), id);
    }
    
    public void addFragment(String tag, Fragment fragment) {
        FragmentHelper.addFragment(getChildFragmentManager(), tag, fragment);
    }
    
    public void addFragmentLoss(String tag, Fragment fragment) {
        FragmentHelper.addFragmentLoss(getChildFragmentManager(), tag, fragment);
    }
    
    public void addFragment(String tag, Fragment fragment, int id) {
        FragmentHelper.addFragment(getChildFragmentManager(), tag, fragment, id);
    }
    
    public void addFragmentLoss(String tag, Fragment fragment, int id) {
        FragmentHelper.addFragmentLoss(getChildFragmentManager(), tag, fragment, id);
    }
    
    public final AnLibActivity getAnLibActivity() {
        // Returns null rather than throwing when the fragment is detached or the host activity is
        // not an AnLibActivity.
        return (getActivity() instanceof AnLibActivity) ? (AnLibActivity) getActivity() : null;
    }
    

    @Override
    public void onAttach(Activity activity) {
        // A new image cacher, handler, application client and service manager are created on every
        // attach. Services bound through an earlier manager are therefore not tracked by the new
        // one.
        mImageCacher = new ImageCacher(activity);
        mMainHandler = new Handler();
        mAppClient = new ApplicationClient(activity);
        super.onAttach(activity);
        mNotStopped = true;
        mServiceManager = new ServiceManager(this);
        mSavedState = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the application client is cleared. The image, network and DB accessors that go
        // through mAppClient need the fragment attached.
        mAppClient = null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // In shared mode the host's controller is taken here. A host that is not an AnLibActivity
        // raises IllegalStateException.
        if(mUseActivityLoaderManager) {
            final FragmentActivity a = getActivity();
            
            if(!(a instanceof AnLibActivity)) {
                throw new IllegalStateException("UseActivityLoaderManager can be set to true only with AnLibActivity");
            }
            mLoaderController = ((AnLibActivity) a).mLoaderController;
        }
        mNotStopped = true;
        // A fresh injector is built on each create, and each later lifecycle step calls its
        // matching apply method.
        mInjector = Injector.init(this);
        super.onCreate(savedInstanceState);
        mSavedState = false;
        mInjector.applyOnFragmentCreate(savedInstanceState);
    }
    
    @Override
    public void onStart() {
        // FIXME check duplicating listener in onServicConnect and onStart 
        for (AnLibService service : mServiceManager.getAllServices()) {
            service.addOnServiceEventListener(this);
        }
        mInjector.applyOnFragmentStart();
        super.onStart();
        mNotStopped = true;
        mSavedState = false;
    }

    /**
     * Holds transactions that deferCommit could not commit because state was saved. onResume runs
     * them and onStop drops them.
     */
    private final List<DeferredCommit> mDeferredCommits = new ArrayList<DeferredCommit>();

    /**
     * Example: after onSaveInstanceState sets mSavedState to true, a call here queues the
     * transaction. If the fragment then resumes without stopping, onResume commits it. If onStop
     * runs first, the queue is cleared and the transaction is never committed.
     */
    public void deferCommit(FragmentTransaction ft) {
        if (isCommitable()) {
            // commitAllowingStateLoss is used even on the immediate path.
            ft.commitAllowingStateLoss();
        } else {
            mDeferredCommits.add(new DeferredCommit(ft));
        }
    }

    @Override
    public void onResume() {
        mNotStopped = true;
        super.onResume();
        // Queued commits run after super.onResume, in the order they were deferred, and the list
        // is cleared so none runs twice.
        for (DeferredCommit d : mDeferredCommits) {
            d.run();
        }
        mDeferredCommits.clear();
        mSavedState = false;
    }
    
    @Override
    public void onPause() {
        mNotStopped = true;
        super.onPause();
    }
    
    /**
     * Subclasses return a layout resource id. The default 0 means no layout, and the superclass
     * view is used instead.
     */
    protected int onCreateView(Bundle savedInstatnceState) {
        return 0;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int id = onCreateView(savedInstanceState);
        // A nonzero id is inflated with attachToRoot false, so the returned view is not yet added
        // to container.
        return id == 0 ? super.onCreateView(inflater, container, savedInstanceState) 
                : inflater.inflate(id, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInjector.applyOnFragmentViewCreated();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if(!mUseActivityLoaderManager) {
            // In non-shared mode the fragment's own controller is built on its LoaderManager and
            // restored from the saved bundle. With a null bundle, restore receives null.
            mLoaderController = new LoaderController(getLoaderManager());
            mLoaderController.restore(savedInstanceState);
        }
        super.onActivityCreated(savedInstanceState);
        mInjector.applyOnFragmentActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mInjector.applyOnFragmentSaveInstanceState(outState);
        // In shared mode nothing is saved here, and the mLoaderController null check covers a save
        // before onActivityCreated.
        if(!mUseActivityLoaderManager && mLoaderController != null) {
            mLoaderController.save(outState);
        }
        mSavedState = true;
    }

    public boolean isCommitable() {
        return !mSavedState;
    }
    
    /**
     * Better do not use it
     */
    public <Result> AbsLoader<Result> initLoader(int id, AbsLoader<Result> loader) {
        // Uses this fragment as the listener, so results arrive in onLoaderComplete, onLoaderFail
        // and onLoaderDestroy.
        return initLoader(id, loader, this);
    }
    
    /**
     * Better do not use it
     */
    public <Result> AnLibLoader<Result> restartLoader(int id, AnLibLoader<Result> loader) {
        return restartLoader(id, loader, this);
    }
    
    // IApplicationClient implementation
    
    public ImageCache getDiskImageCache() {
        return mAppClient.getDiskImageCache();
    }
    
    public ImageCache getMemImageCache() {
        return mAppClient.getMemImageCache();
    }
    
    public OrmLiteSqliteOpenHelper getDBHelper() {
        // The helper is fetched lazily once and cached. releaseDBHelpder returns it to the
        // application client only if it was fetched.
        if (mHelper == null)
            mHelper = mAppClient.getDBHelper();
        return mHelper;
    }
    
    public void releaseDBHelpder() {
        if (mHelper != null) {
            mAppClient.releaseDBHelpder();
            mHelper = null;
        }
    }
    
    public AnLibNetworker getNetworker() {
        return mAppClient.getNetworker();
    }
    
    /**
     * Returns null when detached, and throws when the application is not an AnLibApplication.
     */
    public final DialogFactory getDialogFactory() {
        if (getActivity() == null)
            return null;
        Application app = getActivity().getApplication();
        if (!(app instanceof AnLibApplication))
            throw new IllegalStateException("Could not get DialogFactoroy: application does not extends AnLibApplication");
        return ((AnLibApplication) app).getDialogFactory();
    }
    
    public final DialogShower getDialogShower() {
        if (getActivity() == null)
            return null;
        Application app = getActivity().getApplication();
        if (!(app instanceof AnLibApplication))
            throw new IllegalStateException("Could not get Dialogshower: application does not extends AnLibApplication");
        // A new DialogShower is built on each call on getFragmentManager, the manager that hosts
        // this fragment, not the child manager.
        return new DialogShower(getFragmentManager(), ((AnLibApplication) app).getDialogFactory());
    }
    
    @Override
    public void onStop() {
        // Stopping removes the service listeners, marks state as saved and the fragment as
        // stopped, drops pending deferred commits and cancels image cacher tasks.
        for (AnLibService service : mServiceManager.getAllServices()) {
            service.removeOnServiceEventListener(this);
        }
        mInjector.applyOnFragmentStop();
        super.onStop();
        mSavedState = true;
        mNotStopped = false;
        mDeferredCommits.clear();
        mImageCacher.cancelTasks();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mNotStopped = false;
        mInjector.applyOnFragmentDestroyView();
    }

    @Override
    public void onDestroy() {
        mInjector.applyOnFragmentDestroy();
        super.onDestroy();
        mNotStopped = false;
        Application app = getActivity().getApplication();
        // The DB helper is released through DBHelperApplication only if this fragment obtained one
        // and the application implements that interface.
        if (mHelper != null && app instanceof DBHelperApplication) {
            ((DBHelperApplication) app).releaseDBHelper();
            mHelper = null;
        }
    }
    
    private boolean checkExistsActivity() {
        if(getActivity() == null) {
            SysLog.ef(TAG, "Activity not attached");
            return false;
        }
        return true;
    }

    @Override
    public AnLibApplication getAnLibApplication() {
        // Returns null when no activity is attached, and throws when attached to an application
        // that is not an AnLibApplication.
        Application app = getApplication();
        if (!(app instanceof AnLibApplication)) {
            if(app != null) {
                throw new IllegalStateException("Application must extends AnLibApplication");
            }
        }
        return (AnLibApplication) app;
    }

    public Application getApplication() {
        Application a = null;
        FragmentActivity activity = getActivity();
        // Null while the fragment has no activity.
        if(activity != null) a = activity.getApplication();
        return a;
    }
    
    @Override
    public void onLoaderComplete(int id, Object result) { }

    @Override
    public void onLoaderFail(int id, Exception e) { }

    @Override
    public void onLoaderDestroy(int id) { }
    
    /**
     * Shortcut for Loader functions
     * 
     * @return Avaliable Loader id
     */
    public final int getFreeLoaderId() {
        // Delegates to whichever controller is active, shared or own.
        return mLoaderController.getFreeLoaderId();
    }
    
    /**
     * Returns loader id by it's tag
     * 
     * @param tag Loader's tag
     * @return Loader's id
     */
    public final int getLoaderId(String tag) {
        return mLoaderController.getLoaderId(tag);
    }
    
    /**
     * Analog of LoaderManager.initLoader
     * 
     * @param id Loader id
     * @param loader Loader to init
     * @param callback listener notified about loader completion, failure and destruction
     * @return The loader
     */
    public final <Result> AbsLoader<Result> initLoader(int id, AbsLoader<Result> loader, AbsLoader.LoaderListener callback) {
        return mLoaderController.initLoader(id, loader, callback);
    }
    
    /**
     * Returns loader by its id
     * 
     * @param id Loader id
     * @return Loader
     */
    @SuppressWarnings("unchecked")
    public <Result> AbsLoader<Result> getLoader(int id) {
        return (AbsLoader<Result>) mLoaderController.getLoader(id);
    }
    
    /**
     * Analog of LoaderManager.destroyLoader
     * 
     * @param id Loader id
     */
    public void destroyLoader(int id) {
        mLoaderController.destroyLoader(id);
    }
    
    /**
     * Resets and reinits loader.
     * 
     * @param id Loader's id
     * @param loader New loader
     * @param callback listener notified about loader completion, failure and destruction
     * @return Loader
     */
    public final <Result> AnLibLoader<Result> restartLoader(int id, AnLibLoader<Result> loader,
            AbsLoader.LoaderListener callback) {
        return mLoaderController.restartLoader(id, loader, callback);
    }
    
    public ImageCacher getImageCacher() {
        return mImageCacher;
    }
}
