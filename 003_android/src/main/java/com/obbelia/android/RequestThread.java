package com.obbelia.android;

import android.os.Handler;

final class RequestThread extends Thread {
	private HttpRequestConfig r;
	private Handler handler;
	final HttpTaskBase owner;

	RequestThread(HttpTaskBase owner, HttpRequestConfig r, Handler handler) {
		this.owner = owner;
		this.r = r;
		this.handler = handler;
	}

	@Override
	public final void run() {
		// The request runs on this thread. The result is posted to the handler so onResult runs on
		// that handler's thread.
		HttpResponse2 resp = owner.executeRequest(r);
		handler.post(new ResultPoster(this, resp));
	}
}
