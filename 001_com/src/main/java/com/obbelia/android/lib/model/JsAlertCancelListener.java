/*
 * Answers a JavaScript alert with cancel when its dialog is cancelled, for example by the back
 * key, so the JsResult that DialogChromeClient.onJsAlert took over is still completed.
 */
package com.obbelia.android.lib.model;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertCancelListener implements DialogInterface.OnCancelListener {

    final DialogChromeClient client;
    final JsResult result;

//========================================================================

    JsAlertCancelListener(DialogChromeClient client, JsResult result) {
        this.client = client;
        this.result = result;
    }

//========================================================================

    @Override
    public void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
