package com.obbelia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Base class for one HTTP request with retries. Subclasses parse in handleResponse and report in
 * onResult. start runs the request on a new thread and delivers the result on the main thread.
 */
public abstract class HttpPoller
{
	public static String userAgent;
	protected Context context;
	private HttpClient client;
	/**
	 * volatile because cancel can run on another thread while execute replaces the request on each
	 * attempt.
	 */
	private volatile HttpRequestBase request;
	/**
	 * Set by cancel; execute makes no attempt after it. Read after request is set, so a cancel
	 * aborts the current request or stops the next one.
	 */
	private volatile boolean cancelled;

	public HttpPoller(Context context)
	{
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		HttpConnectionParams.setSocketBufferSize(params, 8192);

		HttpClientParams.setRedirecting(params, true);

		client = new DefaultHttpClient(params);

		this.context = context;
	}

	/**
	 * Blocks the calling thread. It returns the response, or an HttpResult wrapping the last
	 * IOException. An IOException thrown by handleResponse also makes the attempt fail.
	 */
	protected HttpResult execute(HttpRequest inRequest)
	{
		boolean usePost = inRequest.method != null && inRequest.method.equals("POST");
		Logger.debug("Firing " + (usePost ? "POST" : "GET") + " request to " + inRequest.url);
		int retries = 0;

		HttpConnectionParams.setConnectionTimeout(client.getParams(), inRequest.connectTimeout);
		// Both client timeouts come from connectTimeout. readTimeout is used only as the pause
		// between attempts.
		HttpConnectionParams.setSoTimeout(client.getParams(), inRequest.connectTimeout);

		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network state is read once, so every attempt sees the same state.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		while (true)
		{
			if (usePost)
			{
				HttpPost post = new HttpPost(inRequest.url);
				if (inRequest.params != null && inRequest.params.size() > 0)
				{
					List<NameValuePair> list = new ArrayList<NameValuePair>(inRequest.params.size());
					for (Map.Entry<String, String> pair : inRequest.params.entrySet())
					{
						list.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
					}
					try
					{
						HttpEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
						StringBuilder builder = new StringBuilder();
						String sep = "";

						post.setEntity(entity);

						for (NameValuePair pair : list)
						{
							builder.append(sep);
							builder.append(pair.toString());
							sep = "&";
						}

						Logger.debug(builder.toString());
					}
					catch (UnsupportedEncodingException e)
					{
						Logger.debug("UTF8 is not supported for some reason.");
					}
				}
				request = post;
			}
			else if(inRequest.params != null && inRequest.params.size() > 0)
			{
				Uri.Builder builder = Uri.parse(inRequest.url)
										 .buildUpon();
				for (Map.Entry<String, String> pair : inRequest.params.entrySet())
				{
					builder.appendQueryParameter(pair.getKey(), pair.getValue());
				}
				request = new HttpGet(URI.create(builder.build()
											   .toString()));
			}
			else
			{
				request = new HttpGet(inRequest.url);
			}

			if(userAgent != null)
			{
				request.setHeader("User-Agent", userAgent);
				Logger.debug("User agent : " + userAgent);
			}

			// gzip is requested, but the body is unzipped only when the entity declares gzip
			// Content-Encoding.
			request.setHeader("Accept-Encoding", "gzip");
			if (cancelled)
			{
				return new HttpResult(new IOException("request cancelled"));
			}
			HttpResponse response = null;
			try
			{
				if (networkInfo == null || networkInfo.getState() == NetworkInfo.State.DISCONNECTED)
				{
					// Not retryable: the connection state was read once, so another attempt fails
					// the same way.
					throw new ServiceException(false, -2,
											   "current data connectivity is in disconnected state");
				}
				response = client.execute(request);

				final HttpEntity entity = response.getEntity();
				Header contentEncoding = null;
				if(entity != null){
					contentEncoding = entity.getContentEncoding();
				}

				HttpResult resp = null;
				if (contentEncoding != null && "gzip".equals(contentEncoding.getValue()))
				{
					resp = new HttpResult(new GZIPInputStream(entity.getContent()), response.getStatusLine()
												 .getStatusCode(), response.getAllHeaders());
				}
				else{
					resp = new HttpResult(entity == null ? null : entity.getContent(),
												 response.getStatusLine()
												 		 .getStatusCode(),
												 response.getAllHeaders());
				}

				response.getAllHeaders();
				// handleResponse consumes the stream before resp is returned.
				handleResponse(resp);
				return resp;
			}
			catch (IOException e)
			{
				// retryCount is the total number of attempts. With 18 there are up to 17 retries.
				// With 0 or 1 there is a single attempt.
				if (retries < inRequest.retryCount - 1 && !cancelled && !(e instanceof ServiceException && !((ServiceException) e).isRetryable()))
				{
					try
					{
						// Drains the old response before aborting. When client.execute threw,
						// response is null and the exception is ignored.
						response.getEntity().consumeContent();
						response.getEntity().getContent().close();
					}
					catch (Exception ignored){}
					request.abort();
					try
					{
						// An interrupt only shortens the pause.
						Thread.sleep(inRequest.readTimeout);
					}
					catch (InterruptedException ignored)
					{

					}
					retries++;
					continue;
				}
				else
				{
					// Releases the connection and stream of a response that came before the failure.
					request.abort();
					return new HttpResult(e);
				}
			}
		}
	}

	/**
	 * Values are joined with no separator, so ("ab","c") and ("a","bc") hash the same. A null
	 * value appends "null".
	 */
	protected final String hashParams(String... values)
	{
		StringBuilder buffer = new StringBuilder();
		for (String v : values)
		{
			buffer.append(v);
		}
		return Util.md5Hex(buffer.toString());
	}

	protected void handleResponse(HttpResult response) throws IOException
	{

	}

	public void start(HttpRequest request)
	{
		Handler handler = new Handler(Looper.getMainLooper());
		new RequestThread(this, request, handler).start();
	}

	/**
	 * Leaves both streams open for the caller to close.
	 */
	protected static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Aborting makes the running attempt fail with an IOException, which execute's retry rule
	 * does not retry; a cancel before the first request is built stops execute before it.
	 */
	public void cancel()
	{
		cancelled = true;
		if (request != null)
		{
			request.abort();
		}
	}

	protected void onResult (HttpResult result){

	}

	protected Uri.Builder buildUri(String url)
	{
		return Uri.parse(url).buildUpon();
	}
}
