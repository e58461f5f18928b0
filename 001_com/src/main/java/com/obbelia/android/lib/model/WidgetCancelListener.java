package com.obbelia.android.lib.model;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.obbelia.android.DatabaseHelper;
import com.obbelia.android.ErrorLog;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.PaymentStatusChecker;

final class WidgetCancelListener implements DialogInterface.OnCancelListener {

    final ObbeliaActivity activity;
    final WidgetState state;
    final Payment payment;

//========================================================================

    WidgetCancelListener(WidgetState state, ObbeliaActivity activity,
                         Payment payment) {
        this.state = state;
        this.activity = activity;
        this.payment = payment;
    }

//========================================================================

    @Override
    public void onCancel(DialogInterface dialog) {
        if (state.flow == null) {
            // stop the web view
            try {
                WebView webView = (WebView) ((Dialog) dialog).findViewById(1);
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.loadUrl("about:blank");
            } catch (Exception e) { ErrorLog.record("Widget.onCancel", e); }

            activity.showDialog(0);

            // check the payment status
            state.settings = DatabaseHelper.getInstance(activity.getApplicationContext());
            state.flow = new PaymentStatusChecker(activity, state.settings.getDatabase());
            state.flow.check(payment, new WidgetPaymentCallback(this), false, 1, true);
        }
    }
}
