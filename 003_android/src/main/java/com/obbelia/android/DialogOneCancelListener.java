/*
 * Reopens dialog 1 when its dialog is cancelled, so cancelling returns the user there instead of
 * closing the activity.
 */
package com.obbelia.android;

import android.content.DialogInterface;

final class DialogOneCancelListener implements DialogInterface.OnCancelListener {
	private ObbeliaActivity activity;

	DialogOneCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showDialog(1);
	}
}
