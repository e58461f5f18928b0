package com.obbelia.android;

import android.os.Handler;

final class RequestThread extends Thread {
	private HttpRequestConfig r;
	private Handler handler;
	final HttpTaskBase owner;
	final HttpPoller poller;
	final HttpRequest request;

	RequestThread(HttpTaskBase owner, HttpRequestConfig r, Handler handler) {
		this.owner = owner;
		this.r = r;
		this.handler = handler;
		this.poller = null;
		this.request = null;
	}

	RequestThread(HttpPoller poller, HttpRequest request, Handler h)
	{
		this.owner = null;
		this.poller = poller;
		this.request = request;
		this.handler = h;
	}

	@Override
	public final void run() {
		if (poller != null) {
			// execute blocks on this background thread, and the result is handed to the handler's
			// thread.
			HttpResult result = poller.execute(request);
			handler.post(new ResponsePoster(this, result));
			return;
		}
		// The request runs on this thread. The result is posted to the handler so onResult runs on
		// that handler's thread.
		HttpResult resp = owner.executeRequest(r);
		handler.post(new ResultPoster(this, resp));
	}
}
