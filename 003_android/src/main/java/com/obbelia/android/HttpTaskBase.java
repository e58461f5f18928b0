/*
 * Runs HTTP GET requests with retries over one Apache HttpClient per instance. executeRequest
 * works on the calling thread and hands each body to the onResponse hook; executeAsync runs it on
 * a RequestThread and delivers onResult on the main looper. An IOException from onResponse fails
 * that attempt, so it is retried or returned as an error result. currentGet holds the request in
 * flight for abort.
 */
package com.obbelia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class HttpTaskBase {
	/**
	 * Shared by all instances; when non-null it is sent as the User-Agent header on every attempt.
	 */
	public static String userAgent;
	
	private HttpClient httpClient;
	/**
	 * volatile so a call to abort from another thread sees the request the worker thread created
	 * last.
	 */
	private volatile HttpGet currentGet;
	protected Context context;

	public HttpTaskBase(Context context) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setRedirecting(params, true);
		httpClient = new DefaultHttpClient(params);
		this.context = context;
	}

	protected final HttpResult executeRequest(HttpRequestConfig request) {
		// Both connect and read timeouts come from the config and are set on the client's shared
		// params, so they stay in effect for later requests on this instance.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), request.timeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), request.timeout);

		ConnectivityManager connManager = (ConnectivityManager)context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connectivity is read once before the loop, so every retry reuses this snapshot.
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		int i = 0;
		while (true) {

			currentGet = new HttpGet(request.uri);

			if (userAgent != null) {
				currentGet.setHeader("User-Agent", userAgent);
			}
			currentGet.setHeader("Accept-Encoding", "gzip");

			HttpResponse response = null;

			try {
				if (networkInfo == null
						|| networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
					// Created as temporary, which the catch below never retries, so with no
					// connection the first attempt returns an error result.
					throw new PaymentException(true, -2,
							"current data connectivity is in disconnected state");
				}

				response = httpClient.execute(currentGet);
				HttpEntity resEntity = response.getEntity();
				InputStream content;

				Header contentEncoding = resEntity.getContentEncoding();
				if (contentEncoding != null
						&& "gzip".equals(contentEncoding.getValue())) {
					 content = new GZIPInputStream(resEntity.getContent());
					HttpResult result = new HttpResult(content,
							response.getStatusLine().getStatusCode());
					onResponse(result);
					return result;
				} else {
					content = resEntity.getContent();
					HttpResult result = new HttpResult(content,
							response.getStatusLine().getStatusCode());
					onResponse(result);
					return result;
				}
			} catch (IOException e) {
				// Example: retries 3 allows attempts i = 0, 1 and 2; retries 1 or less allows only
				// one.
				if ((i < request.retries - 1)
						&& !(e instanceof PaymentException && ((PaymentException) e)
								.isTemporary())) {
					try {
						response.getEntity().consumeContent();
						response.getEntity().getContent().close();
					} catch (Exception ignored) {
					}

					currentGet.abort();

					try {
						Thread.sleep(request.retryDelay);
					} catch (InterruptedException ignored) {

					}

					i++;
				} else {
					return new HttpResult(e);
				}
			}
		}
	}

	/**
	 * Joins the parts with no separator before hashing, so ("ab","c") and ("a","bc") give the same
	 * input.
	 */
	protected static String decodeParts(String... params) {
		StringBuilder sb = new StringBuilder();
		for (String s : params) {
			sb.append(s);
		}
		return Util.md5Hex(sb.toString());
	}

	protected void onResponse(HttpResult response) throws IOException {

	}

	public final void executeAsync(HttpRequestConfig request) {
		Handler resultHandle = new Handler(Looper.getMainLooper());
		new RequestThread(this, request, resultHandle).start();
	}

	protected static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	public void abort() {
		currentGet.abort();
	}

	protected void onResult(HttpResult response) {

	}
}
