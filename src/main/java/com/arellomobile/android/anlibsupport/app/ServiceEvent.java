package com.arellomobile.android.anlibsupport.app;

/**
 * An event of an AnLibService: the simple class name of the service, an action code and optional
 * data.
 */
public class ServiceEvent
{
	private final String mName;
	private final int mAction;
	private final Object mData;

	public ServiceEvent(String name, int action, Object data)
	{
		mName = name;
		mAction = action;
		mData = data;
	}

	public int getAction()
	{
		return mAction;
	}

	public Object getData()
	{
		return mData;
	}
}
