package com.obbelia.android;

import android.os.Handler;

class RequestThread extends Thread
{
	final HttpPoller poller;
	final HttpRequest request;
	final Handler handler;

	RequestThread(HttpPoller poller, HttpRequest request, Handler h)
	{
		this.poller = poller;
		this.request = request;
		this.handler = h;
	}

	@Override
	public void run()
	{
		// execute blocks on this background thread, and the result is handed to the handler's
		// thread.
		HttpResponse2 result = poller.execute(request);
		handler.post(new ResponsePoster(this, result));
	}
}
