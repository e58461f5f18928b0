/*
 * Runs ObbeliaActivity.showPurchaseHistory for the given activity on its own thread once started.
 */
package com.obbelia.android;

class BackgroundThread extends Thread {
	final ObbeliaActivity activity;

	BackgroundThread(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ObbeliaActivity.showPurchaseHistory(activity);
	}

}
