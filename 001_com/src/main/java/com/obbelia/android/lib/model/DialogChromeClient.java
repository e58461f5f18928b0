package com.obbelia.android.lib.model;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obbelia.android.DebugLog;
import com.obbelia.android.StringResolver;

final class DialogChromeClient extends WebChromeClient {

    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        DebugLog.info("JsAlert: " + message);

        AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
        b.setMessage(message);

        b.setPositiveButton(
            StringResolver.resolve(view.getContext(), "ok"),
            new JsAlertPositiveListener(this, result));

        b.setCancelable(true);
        b.setOnCancelListener(
            new JsAlertCancelListener(this, result));

        b.create().show();
        return true;
    }

    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        DebugLog.info("JsConfirm: " + message);

        AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
        b.setMessage(message);

        b.setPositiveButton(
            StringResolver.resolve(view.getContext(), "yes"),
            new JsConfirmPositiveListener(this, result));
        b.setNegativeButton(
            StringResolver.resolve(view.getContext(), "no"),
            new JsConfirmNegativeListener(this, result));

        b.setCancelable(true);
        b.setOnCancelListener(
            new JsConfirmCancelListener(this, result));

        b.create().show();
        return true;
    }
}
