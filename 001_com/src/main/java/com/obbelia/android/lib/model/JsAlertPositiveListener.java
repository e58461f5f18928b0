/*
 * Handles the alert dialog's OK button by confirming the JsResult, which completes the alert that
 * DialogChromeClient.onJsAlert took over by returning true from the WebView callback.
 */
package com.obbelia.android.lib.model;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertPositiveListener implements DialogInterface.OnClickListener {

    final DialogChromeClient client;
    final JsResult result;

//========================================================================

    JsAlertPositiveListener(DialogChromeClient client, JsResult result) {
        this.client = client;
        this.result = result;
    }

//========================================================================

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
