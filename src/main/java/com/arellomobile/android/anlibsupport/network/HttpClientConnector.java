/*
 * Carries out one RequestInfo over a new AndroidHttpClient and turns the reply into a
 * ResponseInfo. connect() checks the network, builds the query string from the parameters, picks
 * the request class by method, copies headers both ways, and stores the status, a content stream
 * and the content metadata. The client and the response are kept in fields so that close() can
 * later close the content stream and the client. Each call to connect replaces both fields, so an
 * instance tracks one request at a time. On IOException, connect logs, closes and throws
 * TransportException.
 */
package com.arellomobile.android.anlibsupport.network;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.arellomobile.android.anlibsupport.common.ArrayUtils;
import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientConnector extends RequestConnector {
  private AndroidHttpClient mHttpClient;
  private ResponseInfo mResponse;

  public HttpClientConnector(final Context applicationContext) {
    super(applicationContext);
  }

  public HttpClientConnector(final Context applicationContext, final NetworkType requiredNetwork) {
    super(applicationContext, requiredNetwork);
  }

  @Override
  public ResponseInfo connect(final RequestInfo requestInfo) throws NetworkException {
    // Runs before any client is made, so a failure here leaves the fields from an earlier call
    // untouched.
    checkConnection();

    final RequestInfo.Method method = requestInfo.getMethod();
    final Map<String, String> parameters = requestInfo.getParameters();
    final byte[] bodyData = requestInfo.getData();
    final Map<String, String> headers = requestInfo.getHeaders();
    final String urlAddress = requestInfo.getUrl();
    final int timeout = requestInfo.getTimeout();

    // With no parameters the list is empty and the URL still ends in a bare '?'. With {a=1, b=x y}
    // the query is "a=1&b=x+y", in the map's key order.
    List<BasicNameValuePair> urlQueryParams = Collections.emptyList();
    if (!ArrayUtils.isEmpty(parameters)) {
      urlQueryParams = new ArrayList<BasicNameValuePair>();
      for (final String key : parameters.keySet()) {
        urlQueryParams.add(new BasicNameValuePair(key, parameters.get(key)));
      }
    }

    try {
      mResponse = new ResponseInfo();

      // The argument is the User-Agent string sent with each request.
      mHttpClient = AndroidHttpClient.newInstance("Android");
      final HttpParams params = mHttpClient.getParams();
      // The same timeout, in milliseconds, bounds both opening the connection and each wait for
      // data on the socket.
      HttpConnectionParams.setConnectionTimeout(params, timeout);
      HttpConnectionParams.setSoTimeout(params, timeout);

      // URI.create throws IllegalArgumentException for a malformed address, which is not caught
      // here.
      final URI uri = URI.create(urlAddress + '?' + URLEncodedUtils.format(urlQueryParams, "UTF-8"));

      final HttpUriRequest connectionObject;

      switch (method) {
        case GET:
          connectionObject = new HttpGet(uri);
          break;
        case POST:
          connectionObject = new HttpPost(uri);
          ((HttpPost) connectionObject).setEntity(new ByteArrayEntity(bodyData));
          break;
        case PUT:
          connectionObject = new HttpPut(uri);
          ((HttpPut) connectionObject).setEntity(new ByteArrayEntity(bodyData));
          break;
        case DELETE:
          connectionObject = new HttpDelete(uri);
          break;
        case HEAD:
          connectionObject = new HttpHead(uri);
          break;
        default:
          throw new RuntimeException("Unknown method");
      }

      // setHeader replaces any header with the same name, so each key in the map yields one
      // request header.
      for (final String key : headers.keySet()) {
        connectionObject.setHeader(key, headers.get(key));
      }

      final HttpResponse response = mHttpClient.execute(connectionObject);

      // addHeader is called per header, so a repeated response header such as Set-Cookie is
      // recorded once for each occurrence.
      for (final Header header : response.getAllHeaders()) {
        mResponse.addHeader(header.getName(), header.getValue());
      }

      mResponse.setStatusCode(response.getStatusLine().getStatusCode());
      mResponse.setStatusMessage(response.getStatusLine().getReasonPhrase());

      final HttpEntity entity = response.getEntity();
      if (entity != null) {
        final Header contentEncodingHeader = entity.getContentEncoding();
        final String contentEncoding = contentEncodingHeader == null ? null : contentEncodingHeader.getValue();

        // The content encoding is passed along so getUngzippedContent can choose by the
        // Content-Encoding value. The recorded length is the entity's and is negative when the
        // server does not give one.
        mResponse.setContent(getUngzippedContent(new FlushedInputStream(entity.getContent()), contentEncoding));
        mResponse.setContentLength(entity.getContentLength());

        final Header contentTypeHeader = entity.getContentType();
        mResponse.setContentType(contentTypeHeader == null ? null : contentTypeHeader.getValue());
        mResponse.setContentEncoding(contentEncoding);
      }

      // The content stream and the client stay open here; the caller reads the content and later
      // calls close().
      return mResponse;
    } catch (final IOException e) {
      SysLog.ef("Network", "Could not connect", e);
      // Releases the client and any stream opened before the failure before the error is passed
      // on.
      close();
      throw new TransportException(e);
    }
  }

  @Override
  protected void close() {
    if (mResponse != null) {
      final InputStream contentStream = mResponse.getContent();
      if (contentStream != null) {
        try {
          contentStream.close();
        } catch (IOException ignored) {
        }
      }
    }
    if (mHttpClient != null) mHttpClient.close();
  }
}
