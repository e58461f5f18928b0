/*
 * Cancels the pending JavaScript dialog result when the Android dialog is cancelled, so the page's
 * waiting script gets a negative answer.
 */
package com.obbelia.android.lib.model;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.webkit.JsResult;

final class JsCancelDialogListener implements OnCancelListener {

	private JsResult result;

	JsCancelDialogListener(JsResult result) {
		this.result = result;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		result.cancel();
	}
	
}
