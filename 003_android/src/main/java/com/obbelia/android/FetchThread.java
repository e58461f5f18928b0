package com.obbelia.android;

final class FetchThread extends Thread {

	private ObbeliaActivity activity;

	FetchThread(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Loads the purchase history on this thread, off the UI thread.
		ObbeliaActivity.showPurchaseHistory(activity);
	}
}
