/*
 * Holds the id, group, state and result of one worker; classes in this package fill in the fields,
 * and clients read them through the getters.
 */
package com.arellomobile.android.anlibsupport.async;

public class WorkerInfo<Result>
{
	public static enum State
	{
		UNKNOWN, PENDING, STARTED, COMPLETED, FAILED, CANCELLED
	}

	public static class Event
	{
		/**
		 * Negative event codes passed to dispatchServiceEvent, one for each reported state.
		 */
		public static final int STARTED = -20;
		public static final int COMPLETED = -21;
		public static final int FAILED = -22;
		public static final int CANCELLED = -23;
	}

	int mGroup;
	State mState;
	String mId;
	ComplexResult<Result> mResult;
	/**
	 * Set to true by the service when this info is stored in its cache.
	 */
	boolean mCached;

	public int getGroup()
	{
		return mGroup;
	}

	public WorkerInfo()
	{
		mState = State.UNKNOWN;
		mResult = null;
	}

	public State getState()
	{
		return mState;
	}

	public Exception getException()
	{
		// Null until a result has been set.
		return mResult == null ? null : mResult.getException();
	}

	public Result getData()
	{
		return mResult == null ? null : mResult.getData();
	}

	ComplexResult<Result> getResult()
	{
		return mResult;
	}

	public String getId()
	{
		return mId;
	}

	public boolean isCached()
	{
		return mCached;
	}
}
