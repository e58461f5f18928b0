/*
 * Shows a page's JavaScript alert and confirm calls as native AlertDialogs instead of the WebView
 * defaults, with listener objects that complete the JsResult for each way the dialog can close.
 */
package com.obbelia.android.lib.model;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obbelia.android.Logger;
import com.obbelia.android.ResourceLoader;

final class DialogChromeClient extends WebChromeClient {

    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        Logger.debug("JsAlert: " + message);

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(message);

        builder.setPositiveButton(
            ResourceLoader.getString(view.getContext(), "ok"),
            new JsAlertPositiveListener(this, result));

        builder.setCancelable(true);
        builder.setOnCancelListener(
            new JsAlertCancelListener(this, result));

        builder.create().show();
        // Returning true tells WebView the dialog is handled here, so the JsResult must be
        // finished by the OK listener (confirm) or, after a back-key cancel, by the cancel
        // listener.
        return true;
    }

    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        Logger.debug("JsConfirm: " + message);

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(message);

        builder.setPositiveButton(
            ResourceLoader.getString(view.getContext(), "yes"),
            new JsConfirmPositiveListener(this, result));
        builder.setNegativeButton(
            ResourceLoader.getString(view.getContext(), "no"),
            new JsConfirmNegativeListener(this, result));

        // Cancelable so the back key closes the dialog; that path answers cancel, the same as the
        // No button.
        builder.setCancelable(true);
        builder.setOnCancelListener(
            new JsConfirmCancelListener(this, result));

        builder.create().show();
        return true;
    }
}
