package com.arellomobile.android.anlibsupport.async;

/**
 * The outcome of a loader or worker run: its data, or the exception it failed with.
 */
public class ComplexResult<T>
{
	private T mData;
	private Exception mException;

	public ComplexResult(T data)
	{
		mData = data;
	}

	public T getData()
	{
		return mData;
	}

	public void setData(T data)
	{
		mData = data;
	}

	public Exception getException()
	{
		return mException;
	}

	public void setException(Exception exception)
	{
		mException = exception;
	}
}
