/*
 * Runs on the background thread started by Statistics.endSession and uploads a finished statistics
 * session together with any sessions left from earlier failed uploads. The new session is appended
 * to the array loaded from the cache file, the JSON is gzipped, and the gzipped bytes are written
 * back to that file and then POSTed. The file is deleted only on HTTP 200. Network failures are
 * swallowed, so the cached data is sent again with the next session.
 */
package com.obbelia.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SessionUploader implements Runnable {
    private File cacheDir;
    private JSONObject session;

    SessionUploader(File cacheDir, JSONObject session) {
        this.cacheDir = cacheDir;
        this.session = session;
    }

    @Override
    public final void run() {
        JSONArray sessionArray;
        try {
            sessionArray = Statistics.loadSessionFile(new File(cacheDir, Statistics.sessionFileName));

            if (sessionArray == null) {
                sessionArray = new JSONArray();
            }

            // Putting at index length() appends, so the newest session is last in the array.
            sessionArray.put(sessionArray.length(), session);
        } catch (JSONException ignore) {
            // A JSON failure here drops the new session and leaves the cache file untouched.
            return;
        }

        final BasicHttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        // Set params to follow redirects
        HttpClientParams.setRedirecting(httpParams, true);

        HttpClient httpclient = new DefaultHttpClient(httpParams);
        HttpPost method = new HttpPost("https://stats.example/api/v1/in-app/android.json");
        method.addHeader("Content-Type", "application/json");
        // The body is gzip data, matching the Content-Encoding header; Content-Type names the JSON
        // inside it.
        method.addHeader("Content-Encoding", "gzip");

        try {
            byte[] sessionArrayZipped = Statistics.compress(sessionArray.toString());

            // the data stays on disk until the upload succeeds
            File sessionCache = new File(cacheDir, Statistics.sessionFileName);
            // The whole file is overwritten with the merged array, so it holds every pending
            // session, including the new one.
            FileOutputStream fout = new FileOutputStream(sessionCache);
            try {
                fout.write(sessionArrayZipped);
            } finally {
                fout.close();
            }

            //  Execute HTTP Post Request
            method.setEntity(new ByteArrayEntity(sessionArrayZipped));

            HttpResponse res = httpclient.execute(method);
            int code = res.getStatusLine().getStatusCode();
            // Any other status code keeps the file, so its sessions are sent again with the next
            // session's upload.
            if (code == 200) {
                sessionCache.delete();

            }

            new StringBuilder("JSON: ").append(Statistics.decompress(sessionArrayZipped)).toString();
        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        } finally {
            // Runs in finally so connections are released after success and after failure.
            httpclient.getConnectionManager().shutdown();
        }
    }

}
