package com.arellomobile.android.anlibsupport.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds what a connector needs to send one request: method, URL, timeout in milliseconds, query
 * parameters, headers and body data.
 */
public class RequestInfo {
	public enum Method {
		GET, POST, PUT, DELETE, HEAD
	}

	private Method mMethod;
	private String mUrl;
	private int mTimeout;
	private final Map<String, String> mParameters = new HashMap<String, String>();
	private final Map<String, String> mHeaders = new HashMap<String, String>();
	private byte[] mData;

	public Method getMethod() {
		return mMethod;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getTimeout() {
		return mTimeout;
	}

	/** The query parameters; the map is the live one, so callers add to it. */
	public Map<String, String> getParameters() {
		return mParameters;
	}

	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	/** Sets a header, replacing any earlier value of the same name. */
	public void addHeader(final String name, final String value) {
		mHeaders.put(name, value);
	}

	public byte[] getData() {
		return mData;
	}

	public void setData(final byte[] data) {
		mData = data;
	}
}
