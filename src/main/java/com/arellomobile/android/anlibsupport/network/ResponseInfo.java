package com.arellomobile.android.anlibsupport.network;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds what a connector got back: status, headers, and the body stream with its length, type
 * and encoding.
 */
public class ResponseInfo {
	private final Map<String, String> mHeaders = new HashMap<String, String>();
	private int mStatusCode;
	private String mStatusMessage;
	private InputStream mContent;
	private long mContentLength;
	private String mContentType;
	private String mContentEncoding;

	/** Keeps a header; a later header of the same name replaces an earlier one. */
	public void addHeader(final String name, final String value) {
		mHeaders.put(name, value);
	}

	public void setStatusCode(final int statusCode) {
		mStatusCode = statusCode;
	}

	public void setStatusMessage(final String statusMessage) {
		mStatusMessage = statusMessage;
	}

	public InputStream getContent() {
		return mContent;
	}

	public void setContent(final InputStream content) {
		mContent = content;
	}

	public void setContentLength(final long contentLength) {
		mContentLength = contentLength;
	}

	public void setContentType(final String contentType) {
		mContentType = contentType;
	}

	public void setContentEncoding(final String contentEncoding) {
		mContentEncoding = contentEncoding;
	}
}
