/*
 * Cancel handler for the fetching stage. Cancelling the dialog calls cancelPayment(true) and then
 * reports a "Fetching canceled" event to Tracker.
 */
package com.obbelia.android;

import android.content.DialogInterface;

final class FetchCancelListener implements DialogInterface.OnCancelListener {
	private ObbeliaActivity activity;

	FetchCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.cancelPayment(true);
        Tracker.trackEvent("Fetching canceled");
	}
}
