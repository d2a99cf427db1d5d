package com.arellomobile.android.anlibsupport.async;

import android.app.Application;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.arellomobile.android.anlibsupport.app.AnLibApplication;
import com.arellomobile.android.anlibsupport.app.ApplicationClient;
import com.arellomobile.android.anlibsupport.imagecache.ImageCache;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.arellomobile.android.anlibsupport.network.AnLibLoader;
import com.arellomobile.android.anlibsupport.network.AnLibNetworker;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * Готовый класс на основе {@link AsyncTaskLoader},
 * обрабатывающий проблемные места работы с ним
 *
 * @param <Result> результат, который возвращает лоадер
 */
public abstract class AbsLoader<Result> extends AsyncTaskLoader<ComplexResult<Result>> implements AnLibLoader<Result>
{
	private static final String TAG = "AbsLoader";

	private static final String COMPLETE_THREAD_NAME = "Complete";

	private OrmLiteSqliteOpenHelper mHelpder;

	private String mName;

	private ApplicationClient mAppClient;

	/**
	 * Конструктор
	 * @param context
	 */
	public AbsLoader(Context context)
	{
		this(context, null);
	}

	/**
	* Конструктор
	 *
	 * @param context
	 * @param name имя лоадера
	*/
	public AbsLoader(Context context, String name)
	{
		super(context);
		mAppClient = new ApplicationClient(context);
		mName = name;
	}

	/**
	 * Выполняет работу в фоновом потоке. Не переопределяется.
	 *
	 * @return результат
	 */
	@Override
	public final ComplexResult<Result> loadInBackground()
	{
		SysLog.vf(TAG, "loadInBackground");

		// The pool thread is renamed for the duration of the work. The name is not restored
		// afterwards; only the " Complete" suffix is added.
		if (!TextUtils.isEmpty(getName()))
		{
			Thread.currentThread().setName(getName());
		}

		final ComplexResult<Result> loaderResult = new ComplexResult<Result>(null);
		Result result = null;

		try
		{
			result = doWork();
		}
		catch (RuntimeException e)
		{
			SysLog.vf(TAG, "RuntimeException catched", e);
			// Unchecked exceptions propagate out of the loader. Checked ones are returned inside
			// the result instead.
			throw e;
		}
		catch (Exception e)
		{
			SysLog.df(TAG, "Exception catched", e);
			loaderResult.setException(e);
		}

		// After a checked exception, result is still null, so the ComplexResult carries null data
		// together with the exception.
		loaderResult.setData(result);

		if (!TextUtils.isEmpty(getName()))
		{
			Thread.currentThread().setName(getName() + " " + COMPLETE_THREAD_NAME);
		}
		else
		{
			Thread.currentThread().setName(COMPLETE_THREAD_NAME);
		}

		return loaderResult;
	}

	protected abstract Result doWork() throws Exception;

	@Override
	protected void onStartLoading()
	{
		super.onStartLoading();
		SysLog.vf(TAG, "onStartLoading");

		// Cached data is delivered at once. A load is forced only when there is no data or the
		// content has changed. For example, hasData true with no change means no load.
		final boolean hasData = hasData();

		if (hasData)
		{
			SysLog.vf(TAG, "Has data, delivering");
			deliverResult(new ComplexResult<Result>(getData()));
		}

		final boolean contentChanged = takeContentChanged();

		if (contentChanged)
		{
			SysLog.vf(TAG, "Content changed");
		}

		if (!(hasData && !contentChanged))
		{
			SysLog.vf(TAG, "forceLoad");
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading()
	{
		super.onStopLoading();
		SysLog.vf(TAG, "onStopLoading");

		// cancelLoad() an attempt to abort the load.
		cancelLoad();
	}

	/**
	 * Called if the task was canceled before it was completed. Gives us a chance
	 * to clean up the data.
	 */
	@Override
	public void onCanceled(ComplexResult<Result> data)
	{
		super.onCanceled(data);
		SysLog.vf(TAG, "onCancelled");

		if (data == null)
		{
			SysLog.vf(TAG, "Null data in on cancelled");
			// releaseData can receive null, so implementations must accept it.
			releaseData(null);
		}
		else
		{
			// The cancelled result was never stored, so the data held from earlier stays.
			releaseData(data.getData());
		}
	}

	/**
	 * Сброс лоадера
	 */
	@Override
	protected void onReset()
	{
		super.onReset();
		SysLog.vf(TAG, "onReset");

		// Any running load is cancelled before the data is released and cleared.
		onStopLoading();
		releaseDBHelpder();

		releaseData(getData());
		setData(null);
	}

	/**
	 * We hold a reference to the Loader's data here.
	 */
	@Override
	public void deliverResult(ComplexResult<Result> data)
	{
		SysLog.vf(TAG, "deliverResult");

		// The Loader has been reset; ignore the result and invalidate the data.
		if (isReset())
		{
			// After a reset the result is released, not stored. A null container leads to
			// releaseData(null).
			SysLog.vf(TAG, "Reseted, releasing data");

			if (data == null)
			{
				releaseData(null);
			}
			else
			{
				releaseData(data.getData());
			}

			return;
		}

		// Если лоадер отключён, результат
		// не доставляется
		if (isAbandoned())
		{
			SysLog.vf(TAG, "Anadoned");
			return;
		}

		// A null container is ignored, and the stored data stays as it is.
		if (data == null) return;

		// The data is stored even when the loader is not started, so the next onStartLoading
		// delivers it through hasData.
		final Result oldData = setData(data.getData());

		// Если лоадер начал работу, просто
		// возвращаем результат
		if (isStarted())
		{
			SysLog.vf(TAG, "Delivering result");
			super.deliverResult(data);
		}

		// Если мы получили новую даную, то
		// старые данные надо освобождать.
		if (!isDataEqual(data.getData(), oldData))
		{
			SysLog.vf(TAG, "Data changed, releasing");
			releaseData(oldData);
		}
	}

	/**
	 * The default is identity. If an override reports a distinct object as equal, the old object
	 * is not released.
	 */
	protected boolean isDataEqual(final Result newData, final Result oldData)
	{
		return newData == oldData;
	}

	public String getName()
	{
		return mName;
	}

	public final void setName(final String name)
	{
		mName = name;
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
		// The helper is acquired lazily and at most once until releaseDBHelpder is called.
		if (mHelpder == null)
		{
			mHelpder = mAppClient.getDBHelper();
		}

		return mHelpder;
	}

	@Override
	public AnLibNetworker getNetworker()
	{
		return mAppClient.getNetworker();
	}

	@Override
	public void releaseDBHelpder()
	{
		if (mHelpder != null)
		{
			// The field is cleared first, so repeated calls release the helper only once.
			mHelpder = null;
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

	/**
	 * Лоадер имеет ли уже данные?
	 *
	 * @return имеет ли лоадер данные
	 */
	protected abstract boolean hasData();

	/**
	 * Возвращает текущие данные лоадера
	 *
	 * @return данные
	 */
	protected abstract Result getData();

	/**
	 * Устанавливает данные лоадера
	 *
	 * @param data данные
	 * @return старые данные
	 */
	protected abstract Result setData(Result data);

	/**
	 * Освобождение данных, полученных в результате запроса
	 */
	protected abstract void releaseData(Result result);

	/**
	 * Коллбэк для обработки нового набора данных доставленных лоадером
	 */
	public interface LoaderListener
	{
		/**
		 * Коллбэк, вызываемый при успешном возвращении данных лоадером
		 *
		 * @param id   id лоадера
		 * @param data данные
		 */
		void onLoaderComplete(final int id, final Object data);

		/**
		 * Коллбэк, вызывающийся при уничтожении лоадера
		 *
		 * @param id id лоадера
		 */
		void onLoaderDestroy(final int id);

		/**
		 * Коллбэк, вызывающийся при ошибках загрузки
		 *
		 * @param id id лоадера
		 * @param e  ошибка
		 */
		void onLoaderFail(final int id, final Exception e);
	}
}
