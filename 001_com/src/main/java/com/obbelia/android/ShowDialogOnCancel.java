package com.obbelia.android;

import android.content.DialogInterface;

class ShowDialogOnCancel implements DialogInterface.OnCancelListener {
	final ObbeliaActivity activity;

	ShowDialogOnCancel(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling returns the user to dialog 2.
		activity.showDialog(2);
	}

}
