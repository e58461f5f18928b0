package com.obbelia.android;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds either the stream with the response body and its status code, or the caught exception.
 */
public final class HttpResponse2 {
    public InputStream stream;
    public int statusCode;
    public IOException error;

    /**
     * Success form: error stays null, so callers check error before reading the stream.
     */
    public HttpResponse2(InputStream stream, int statusCode) {
        this(stream, statusCode, null);
    }

    /**
     * Failure form: stream is null and statusCode is -1, which matches no HTTP status.
     */
    public HttpResponse2(IOException e) {
        this(null, -1, e);
    }

    private HttpResponse2(InputStream stream, int statusCode, IOException error) {
        this.stream = stream;
        this.statusCode = statusCode;
        this.error = error;
    }
}
