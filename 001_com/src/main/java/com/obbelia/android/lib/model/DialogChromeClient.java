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

        AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
        b.setMessage(message);

        b.setPositiveButton(
            ResourceLoader.getString(view.getContext(), "ok"),
            new JsAlertPositiveListener(this, result));

        b.setCancelable(true);
        b.setOnCancelListener(
            new JsAlertCancelListener(this, result));

        b.create().show();
        return true;
    }

    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        Logger.debug("JsConfirm: " + message);

        AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
        b.setMessage(message);

        b.setPositiveButton(
            ResourceLoader.getString(view.getContext(), "yes"),
            new JsConfirmPositiveListener(this, result));
        b.setNegativeButton(
            ResourceLoader.getString(view.getContext(), "no"),
            new JsConfirmNegativeListener(this, result));

        b.setCancelable(true);
        b.setOnCancelListener(
            new JsConfirmCancelListener(this, result));

        b.create().show();
        return true;
    }
}
