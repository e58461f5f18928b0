/*
 * Handles the confirm dialog's No button; cancelling the JsResult makes the page's confirm call
 * return false, the same outcome as cancelling the dialog with the back key.
 */
package com.obbelia.android.lib.model;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmNegativeListener implements DialogInterface.OnClickListener {

    final DialogChromeClient client;
    final JsResult result;

//========================================================================

    JsConfirmNegativeListener(DialogChromeClient client, JsResult result) {
        this.client = client;
        this.result = result;
    }

//========================================================================

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.cancel();
    }
}
