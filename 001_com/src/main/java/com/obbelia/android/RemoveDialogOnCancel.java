/*
 * On cancel, removes dialog 16 from the activity's cache, so the next showDialog(16) creates it
 * afresh.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class RemoveDialogOnCancel implements DialogInterface.OnCancelListener {
	final ObbeliaActivity activity;

	RemoveDialogOnCancel(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.removeDialog(16);
	}

}
