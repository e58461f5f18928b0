package com.obbelia.android.lib.model;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obbelia.android.ResourceLoader;

/**
 * Handles the JavaScript-related events of {@link WebView}, created by Widget.
 */
final class JsDialogChromeClient extends WebChromeClient {

    /**
     * Shows an alert dialog based on JavaScript cue.
     *
     * @param view    WebView which triggered the alert.
     * @param url     Specifies the URL of the calling page.
     * @param message Message, which is sent from triggering JavaScript. Shown in the newly created dialog.
     * @param result  Object for confirming the alert.
     * @return true after creating and showing the dialog.
     */
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(message);
        builder.setPositiveButton(ResourceLoader.getString(view.getContext(), "ok"), new JsResultOkListener(result));
        builder.setCancelable(true);
        builder.setOnCancelListener(new JsCancelDialogListener(result));
        builder.create().show();
        return true;
    }

    /**
     * Shows a confirm-dialog based on JavaScript cue.
     *
     * @param view    WebView which triggered the confirmation.
     * @param url     Specifies the URL of the calling page.
     * @param message Message, which is sent from triggering JavaScript. Shown in the newly created dialog.
     * @param result  Object for handling selection of 'yes' and 'no'.
     * @return true after creating and showing the dialog.
     */
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(message);
        builder.setPositiveButton(ResourceLoader.getString(view.getContext(), "yes"), new JsConfirmDialogListener(result));
        builder.setNegativeButton(ResourceLoader.getString(view.getContext(), "no"), new JsNegativeDialogListener(result));
        builder.setCancelable(true);
        builder.setOnCancelListener(new JsCancelDismissListener(result));
        builder.create().show();
        return true;
    }

}
