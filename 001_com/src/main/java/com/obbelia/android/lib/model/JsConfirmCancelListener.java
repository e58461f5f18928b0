/*
 * Completes a JavaScript confirm as cancelled when its dialog is cancelled, for example by the
 * back key, so the page's confirm call returns false, the same answer the No button gives.
 */
package com.obbelia.android.lib.model;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmCancelListener implements DialogInterface.OnCancelListener {

    final DialogChromeClient client;
    final JsResult result;

//========================================================================

    JsConfirmCancelListener(DialogChromeClient client, JsResult result) {
        this.client = client;
        this.result = result;
    }

//========================================================================

    @Override
    public void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
