/*
 * Cancels the pending JavaScript dialog result when the Android dialog is cancelled, so the script
 * waiting on the page gets a negative answer.
 */
package com.obbelia.android.lib.model;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.webkit.JsResult;

final class JsCancelDismissListener implements OnCancelListener {
	
	private JsResult result;
	

	JsCancelDismissListener(JsResult result) {
		this.result = result;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		result.cancel();
	}


}
