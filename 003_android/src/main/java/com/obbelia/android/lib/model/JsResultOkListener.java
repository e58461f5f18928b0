package com.obbelia.android.lib.model;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** Handles the event of clicking 'ok' from web view. */
final class JsResultOkListener implements DialogInterface.OnClickListener {
	
	private JsResult result;
	
	JsResultOkListener(JsResult result) {
		this.result = result;
	}

    /**
     * Returns a confirmation based on user input.
     *
     * @param dialog Object containing the {@link Dialog} where user made the choice.
     * @param which  Index of the button clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
		result.confirm();
	}

}
