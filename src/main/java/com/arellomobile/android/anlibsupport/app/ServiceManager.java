/*
 * Tracks the bound AnLibService instance for each service class whose binding goes through its
 * connections. getConnection lazily creates one ManagedServiceConnection per class. When the
 * platform calls that connection back, it finds its own class by identity in mConnections, records
 * the service taken from the LocalBinder, and notifies the listener by simple class name. Removing
 * one connection or clearing all of them drops both the connection and any recorded service, so a
 * later callback on that connection object finds no class and only logs a warning.
 */
package com.arellomobile.android.anlibsupport.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/*package*/class ServiceManager
{
	private static final String TAG = "ServiceManager";
	/**
	 * Keys are the classes handed to getConnection. A class has an entry in mServices only between
	 * a connected callback and a disconnected callback or removal.
	 */
	private final HashMap<Class<? extends AnLibService>, ServiceConnection> mConnections;
	private final HashMap<Class<? extends AnLibService>, AnLibService> mServices;
	private final ServiceManagerListener mServiceManagerListener;

	public ServiceManager(final ServiceManagerListener serviceManagerListener)
	{
		mServiceManagerListener = serviceManagerListener;
		mConnections = new HashMap<Class<? extends AnLibService>, ServiceConnection>();
		mServices = new HashMap<Class<? extends AnLibService>, AnLibService>();
	}

	/**
	 * Resolves an explicit intent for clazz through the package manager. An empty result means no
	 * matching service component is declared, so the method throws IllegalStateException instead
	 * of returning.
	 */
	public static void checkService(final Context context, final Class<? extends Service> clazz)
	{
		final Intent serviceIntent = new Intent(context, clazz);

		final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);

		if (services.isEmpty())
		{
			throw new IllegalStateException("Service: " + clazz.getSimpleName() + " must be declared on AndroidManifest");
		}
	}

	/**
	 * Returns the map's live values view, so it reflects later connects and removals.
	 */
	Collection<AnLibService> getAllServices()
	{
		return mServices.values();
	}

	/**
	 * Matches on getSimpleName, so two service classes with the same simple name in different
	 * packages are ambiguous and whichever the HashMap iterates first wins. Returns null when
	 * nothing matches.
	 */
	public AnLibService getService(final String serviceClassName)
	{
		final Collection<AnLibService> services = mServices.values();
		for (final AnLibService service : services)
		{
			if (service.getClass().getSimpleName().equals(serviceClassName))
			{
				return service;
			}
		}

		return null;
	}

	public AnLibService getService(final Class<? extends AnLibService> clazz)
	{
		return mServices.get(clazz);
	}

	public boolean hasConnection(final Class<? extends AnLibService> serviceClass)
	{
		return mConnections.containsKey(serviceClass);
	}

	public void clearAllConnections()
	{
		mConnections.clear();
		mServices.clear();
	}

	public void removeConnection(final Class<? extends AnLibService> clazz)
	{
		mConnections.remove(clazz);
		mServices.remove(clazz);
	}

	public Set<Class<? extends AnLibService>> getAllConnections()
	{
		return mConnections.keySet();
	}

	/**
	 * Repeated calls for the same class return the same connection object, which findClass relies
	 * on to map a callback back to its class.
	 */
	public ServiceConnection getConnection(final Class<? extends AnLibService> clazz)
	{
		ServiceConnection connection = mConnections.get(clazz);

		if (connection == null)
		{
			connection = new ManagedServiceConnection();
			mConnections.put(clazz, connection);
		}

		return connection;
	}

	/**
	 * Linear identity search over the map; it returns null once the connection has been removed or
	 * cleared.
	 */
	private Class<? extends AnLibService> findClass(final ServiceConnection connection)
	{
		final Set<Class<? extends AnLibService>> keys = mConnections.keySet();

		for (final Class<? extends AnLibService> clazz : keys)
		{
			if (mConnections.get(clazz) == connection)
			{
				return clazz;
			}
		}

		return null;
	}

	private class ManagedServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			AnLibService.LocalBinder binder;

			try
			{
				// Only a LocalBinder can yield the service object; any other binder type becomes
				// an IllegalStateException.
				binder = (AnLibService.LocalBinder) service;
			}
			catch (final ClassCastException e)
			{
				throw new IllegalStateException("Unknown service binded");
			}

			final Class<? extends AnLibService> clazz = findClass(this);

			if (clazz != null)
			{
				final AnLibService anLibService = binder.getService();
				mServices.put(clazz, anLibService);
				mServiceManagerListener.onServiceConnected(clazz.getSimpleName(), anLibService);
			}
			else
			{
				SysLog.wf(TAG, "Invoked onServiceConnected after unbind");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			final Class<? extends AnLibService> clazz = findClass(this);

			if (clazz != null)
			{
				mServices.remove(clazz);
				mServiceManagerListener.onServiceDisconnected(clazz.getSimpleName());
			}
			else
			{
				SysLog.wf(TAG, "Invoked onServiceDisconnected after unbind");
			}
		}
	}

	public interface ServiceManagerListener
	{
		void onServiceConnected(final String name, final AnLibService service);

		void onServiceDisconnected(final String name);
	}
}
