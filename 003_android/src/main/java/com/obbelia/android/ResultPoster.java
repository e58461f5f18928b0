/*
 * Runs on the handler's thread and passes the finished request's result to the owning task's
 * onResult.
 */
package com.obbelia.android;

final class ResultPoster implements Runnable {
	private RequestThread requestThread;
	private HttpResult result;

	ResultPoster(RequestThread requestThread, HttpResult result) {
		this.requestThread = requestThread;
		this.result = result;
	}

	@Override
	public final void run() {
		requestThread.owner.onResult(result);
	}
}
