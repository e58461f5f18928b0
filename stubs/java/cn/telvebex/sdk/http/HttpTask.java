package cn.telvebex.sdk.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the carrier billing SDK, which can't be had: one HTTP request sent on its own
 * thread; the reply is not read.
 */
public class HttpTask extends Thread {
    private final String url;
    private String method = "GET";
    private byte[] body;
    private final Map headers = new HashMap();

    public HttpTask(String url) {
        this.url = url;
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            for (Iterator i = headers.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry header = (Map.Entry) i.next();
                connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
