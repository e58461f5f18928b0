/*
 * Background thread for one request, built in one of two modes. With an owner it runs
 * owner.executeRequest and posts a ResultPoster; with a poller it runs poller.execute and posts a
 * ResponsePoster; either way the result is handled on the handler's thread.
 */
package com.obbelia.android;

import android.os.Handler;

final class RequestThread extends Thread {
	private HttpRequestConfig config;
	private Handler handler;
	final HttpTaskBase owner;
	final HttpPoller poller;
	final HttpRequest request;

	RequestThread(HttpTaskBase owner, HttpRequestConfig config, Handler handler) {
		this.owner = owner;
		this.config = config;
		this.handler = handler;
		this.poller = null;
		this.request = null;
	}

	RequestThread(HttpPoller poller, HttpRequest request, Handler handler)
	{
		this.owner = null;
		this.poller = poller;
		this.request = request;
		this.handler = handler;
	}

	@Override
	public final void run() {
		if (poller != null) {
			HttpResult result = poller.execute(request);
			handler.post(new ResponsePoster(this, result));
			return;
		}
		HttpResult resp = owner.executeRequest(config);
		handler.post(new ResultPoster(this, resp));
	}
}
