/*
 * Confirms the pending JavaScript dialog result on any button click, whichever button was pressed,
 * so the page's waiting script gets a positive answer.
 */
package com.obbelia.android.lib.model;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.webkit.JsResult;

final class JsConfirmDialogListener implements OnClickListener {
	
	private JsResult result;
	
	JsConfirmDialogListener(JsResult result) {
		this.result = result;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		result.confirm();
		
	}
}
