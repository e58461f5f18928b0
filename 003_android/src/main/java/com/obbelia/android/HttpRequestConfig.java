/*
 * Holds one request's URI, attempt count, timeout and retry delay, both in milliseconds, for
 * HttpTaskBase.
 */
package com.obbelia.android;

import java.net.URI;

public final class HttpRequestConfig {
	protected URI uri;
	protected int retries;
	protected int timeout;
	protected int retryDelay;
	
	public HttpRequestConfig(URI uri) {
		// Defaults: 3 attempts, a 2000 ms timeout and 2000 ms between attempts.
		this(uri, 3, 2000, 2000, (byte) 0);
	}
	
	public HttpRequestConfig(URI uri, int retries, int timeout, int retryDelay) {
		this(uri, retries, timeout, retryDelay, (byte) 0);
	}

	/**
	 * The byte argument is ignored.
	 */
	public HttpRequestConfig(URI uri, int retries, int timeout, int retryDelay,
			byte unused) {
		this.uri = uri;
		this.retries = retries;
		this.timeout = timeout;
		this.retryDelay = retryDelay;
	}
}
