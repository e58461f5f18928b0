/*
 * When run, restarts the service connection by calling obbeliaService.startConnection for the
 * activity.
 */
package com.obbelia.android;

class ReloadRunnable implements Runnable {
	final ObbeliaActivity activity;

	ReloadRunnable(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.obbeliaService.startConnection();
	}

}
