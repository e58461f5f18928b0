package com.obbelia.android;

final class FetchThread extends Thread {

	private ObbeliaActivity activity;

	FetchThread(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Runs getServiceInfo on this thread, off the UI thread.
		activity.getServiceInfo();
	}
}
