package com.arellomobile.android.anlibsupport.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Sends a RequestInfo and returns a ResponseInfo; subclasses do the sending. Before a request,
 * checkConnection makes sure a network is connected.
 */
public abstract class RequestConnector {
	private final Context mContext;

	public RequestConnector(final Context context) {
		mContext = context;
	}

	public RequestConnector(final Context context, final NetworkType networkType) {
		this(context);
	}

	public abstract ResponseInfo connect(RequestInfo requestInfo) throws NetworkException;

	/** Releases what connect opened; nothing here. */
	protected void close() {
	}

	/** Throws when no network is connected. */
	protected void checkConnection() throws NetworkException {
		final ConnectivityManager manager =
				(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo active = manager.getActiveNetworkInfo();
		if (active == null || !active.isConnected()) {
			throw new NetworkException("No active network");
		}
	}

	/** The content unzipped when its encoding is gzip, else the content itself. */
	protected InputStream getUngzippedContent(final InputStream content, final String encoding) throws IOException {
		if ("gzip".equalsIgnoreCase(encoding)) {
			return new GZIPInputStream(content);
		}
		return content;
	}
}
