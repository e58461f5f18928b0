/*
 * Holds the settings of one HTTP call: URL, optional parameter map, retry count, connect and read
 * timeouts, and method name; every shorter constructor forwards to the six-argument one.
 */
package com.obbelia.android;

import java.util.Map;

public class HttpRequest {
    protected String url;
    protected Map<String, String> params;
    protected int retryCount;
    protected int connectTimeout;
    protected int readTimeout;
    protected String method;

    /**
     * Defaults: no parameters, 3 retries, 2000 for both timeouts, and GET.
     */
    public HttpRequest (String url) {
        this(url, null, 3, 2000, 2000, "GET");
    }

    public HttpRequest (String url, int retry, int connectTimeout) {
        this(url, null, retry, connectTimeout, 2000, "GET");
    }

    public HttpRequest (String url, Map params, int retry, int connectTimeout,
        int readTimeout) {
        this(url, params, retry, connectTimeout, readTimeout, "GET");
    }

    /**
     * Stores the values as given; params may be null, and the map reference is kept rather than
     * copied.
     */
    public HttpRequest (String url, Map params, int retry, int connectTimeout,
        int readTimeout, String method) {
        this.url = url;
        this.params = params;
        this.retryCount = retry;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.method = method;
    }
}
