package com.arellomobile.android.anlibsupport.network;

/**
 * A request whose result is of type T; it describes itself as a RequestInfo.
 */
public abstract class AbsRequest<T> {
	public abstract RequestInfo getRequestInfo();
}
