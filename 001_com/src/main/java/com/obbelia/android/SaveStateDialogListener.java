/*
 * On a dialog click, logs every dcbDialog parameter, sends them all to the service, then discards
 * dialog 11.
 */
package com.obbelia.android;

import android.content.DialogInterface;

import java.util.Map;

class SaveStateDialogListener implements DialogInterface.OnClickListener {
	final ObbeliaActivity activity;

	SaveStateDialogListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Keys and values are cast to String, so a non-String entry throws ClassCastException here
		// before anything is sent.
		for (Map.Entry pair : activity.dcbDialog.getParams().entrySet()) {
			Logger
					.debug(new StringBuilder().append((String) pair.getKey()).append(" : ")
							.append((String) pair.getValue()).toString());
		}

		activity.obbeliaService.sendParams(activity.dcbDialog.getParams());
		activity.removeDialog(11);
	}

}
