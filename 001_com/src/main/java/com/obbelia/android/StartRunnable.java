/*
 * When run, calls ObbeliaActivity.acceptPayment for the held activity.
 */
package com.obbelia.android;

class StartRunnable implements Runnable {
	final ObbeliaActivity activity;

	StartRunnable(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ObbeliaActivity.acceptPayment(activity);
	}

}
