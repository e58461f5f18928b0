package com.obbelia.android;

class ResponsePoster implements Runnable
{
	final RequestThread thread;
	final HttpResult response;

	ResponsePoster(RequestThread thread, HttpResult response)
	{
		this.thread = thread;
		this.response = response;
	}

	@Override
	public void run()
	{
		// Runs on the handler's thread, which is the main looper when the request was started
		// through start.
		thread.poller.onResult(response);
	}
}
