package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer has: a small
 * replacement over the served Apache httpclient 4.5 (org.apache.httpcomponents:httpclient). It
 * has only the members HttpClientConnector calls and hands each one to a DefaultHttpClient whose
 * user agent is set.
 */
public final class AndroidHttpClient {
	private final DefaultHttpClient mClient;

	private AndroidHttpClient(final DefaultHttpClient client) {
		mClient = client;
	}

	public static AndroidHttpClient newInstance(final String userAgent) {
		final DefaultHttpClient client = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return new AndroidHttpClient(client);
	}

	public HttpParams getParams() {
		return mClient.getParams();
	}

	public HttpResponse execute(final HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	/** Shuts down the connections; the client cannot be used afterwards. */
	public void close() {
		mClient.getConnectionManager().shutdown();
	}
}
