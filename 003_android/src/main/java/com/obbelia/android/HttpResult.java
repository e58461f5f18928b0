/*
 * Wraps the outcome of one HTTP request for the task classes. The success constructors keep the
 * body stream, status code and optional headers, and the IOException constructor records the error
 * with status -1 and no stream. Headers are copied into two parallel name and value arrays, which
 * getHeader searches by index.
 */
package com.obbelia.android;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;

/**
 * Holds either the stream with the response body and its status code, or the caught exception.
 */
public final class HttpResult {
    public InputStream stream;
    public int statusCode;
    public IOException error;

    /**
     * Index i of headerNames pairs with index i of headerValues, and both stay null when no
     * headers were given.
     */
    public String[] headerNames;
    public String[] headerValues;

    public HttpResult(InputStream stream, int statusCode) {
        this(stream, statusCode, null, null);
    }

    public HttpResult(InputStream stream, int statusCode, Header[] headers) {
        this(stream, statusCode, null, headers);
    }

    public HttpResult(IOException e) {
        this(null, -1, e, null);
    }

    private HttpResult(
            InputStream stream,
            int statusCode,
            IOException error,
            Header[] headers)
    {
        this.stream = stream;
        this.statusCode = statusCode;
        this.error = error;

        if (headers != null) {
            this.headerNames = new String[headers.length];
            this.headerValues = new String[headers.length];
            for (int i = 0; i < headers.length; i++) {
                this.headerNames[i] = headers[i].getName();
                this.headerValues[i] = headers[i].getValue();
            }
        }
    }

    public String getHeader(String headerName) {
        return getHeader(headerName, false);
    }

    /**
     * Returns the value of the first header whose name matches exactly, or ignoring case unless
     * caseSensitive is set. It returns null for an empty name, for missing or mismatched arrays,
     * or when nothing matches.
     */
    public String getHeader(String headerName, boolean caseSensitive) {

        if (!TextUtils.isEmpty(headerName)
                && headerNames != null
                && headerValues != null
                && headerNames.length == headerValues.length)
        {
            for (int i = 0; i < headerNames.length; ++i) {
                if (headerName.equals(headerNames[i]) ||
                        (!caseSensitive && headerName.equalsIgnoreCase(headerNames[i])))
                {
                    return headerValues[i];
                }
            }
        }

        return null;
    }
}
