/*
 * Shows processingMessages one at a time in the dialog's view with id 1. Each run sets one message
 * and schedules the next index, and the chain stops once the dialog is hidden or the list ends.
 */
package com.obbelia.android;

import android.app.Dialog;
import android.widget.TextView;

final class TextCycler implements Runnable {

	private int index;
	private ObbeliaActivity activity;
	private Dialog dialog;

	TextCycler(ObbeliaActivity activity, Dialog dialog, int index) {
		this.activity = activity;
		this.dialog = dialog;
		this.index = index;
	}

	@Override
	public final void run() {
		if (!dialog.isShowing()) {
			return;
		}
		if (index < activity.processingMessages.length) {
			((TextView) dialog.findViewById(1))
					.setText(activity.processingMessages[index]);
			ObbeliaActivity.scheduleDismissDialog(activity, dialog, index + 1);
		}
	}
}
