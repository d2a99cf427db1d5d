package com.arellomobile.android.anlibsupport.network;

/**
 * Sets a request's body to a multipart/form-data body and its Content-Type to match, as the
 * other RequestUtils.apply helpers do for their bodies. Nothing adds parts, so the body is the
 * closing boundary alone.
 */
public class MultipartBuilder {
	private static final String BOUNDARY = "AnLibMultipartBoundary";

	public void apply(final RequestInfo requestInfo) {
		requestInfo.addHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		requestInfo.setData(RequestUtils.convert("--" + BOUNDARY + "--\r\n"));
	}

	public void apply(final AbsRequest<?> request) {
		apply(request.getRequestInfo());
	}
}
