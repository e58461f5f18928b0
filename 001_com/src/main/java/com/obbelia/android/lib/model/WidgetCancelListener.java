/*
 * When the widget's dialog is cancelled, stops its WebView and starts a single background check of
 * the payment's billing status, which reports to WidgetPaymentCallback.
 */
package com.obbelia.android.lib.model;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.obbelia.android.DatabaseManager;
import com.obbelia.android.Logger;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.BillingStatusPoller;

final class WidgetCancelListener implements DialogInterface.OnCancelListener {

    final ObbeliaActivity activity;
    final WidgetState state;
    final Message payment;

//========================================================================

    WidgetCancelListener(WidgetState state, ObbeliaActivity activity,
                         Message payment) {
        this.state = state;
        this.activity = activity;
        this.payment = payment;
    }

//========================================================================

    @Override
    public void onCancel(DialogInterface dialog) {
        // A non-null statusPoller means a check is already running, so repeated cancels do
        // nothing; WidgetPaymentCallback clears it when the check ends.
        if (state.statusPoller == null) {
            // stop the web view
            try {
                // Clearing both clients before loading about:blank stops page callbacks from
                // reaching this widget; any failure here, such as no WebView under id 1, is only
                // logged and the status check still starts.
                WebView webView = (WebView) ((Dialog) dialog).findViewById(1);
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.loadUrl("about:blank");
            } catch (Exception e) { Logger.errorWithThrowable("Widget.onCancel", e); }

            activity.showDialog(0);

            // check the payment status
            state.databaseManager = DatabaseManager.getInstance(activity.getApplicationContext());
            state.statusPoller = new BillingStatusPoller(activity, state.databaseManager.openDatabase());
            state.statusPoller.poll(payment, new WidgetPaymentCallback(this), false, 1, true);
        }
    }
}
