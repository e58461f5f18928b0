/*
 * When the terms parameter dialog is confirmed, logs each parameter pair at debug level, sends the
 * map through the activity's ObbeliaService, and then removes dialog 11.
 */
package com.obbelia.android;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import java.util.Map;

/**
 * Listener for sending parameters to BE after filling out PRS dialog
 * 
 */
final class TermsParamsConfirmListener implements OnClickListener {
	
	private ObbeliaActivity activity;

	TermsParamsConfirmListener(ObbeliaActivity activity) {
	    this.activity = activity;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		for (Map.Entry<String, String> entry : activity.dcbDialog.getParams().entrySet()) {
			Logger.debug(entry.getKey() + " : " + entry.getValue());
		}
		
		activity.obbeliaService.sendParams(activity.dcbDialog.getParams());
		
		// Removed only after the parameters are sent, so dialog 11 is created anew the next time
		// it is shown.
		activity.removeDialog(11);
	}

}
