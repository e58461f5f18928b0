/*
 * Drives the payment widget's WebView for an ObbeliaActivity: dismisses the activity's dialog 0
 * when a page finishes, hands sms: links to the system, and fails the payment on a load error.
 */
package com.obbelia.android.lib.model;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obbelia.android.Tracker;
import com.obbelia.android.Logger;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.ResourceLoader;

final class WidgetWebViewClient extends WebViewClient {
    final ObbeliaActivity activity;

//========================================================================

    WidgetWebViewClient(ObbeliaActivity activity) {
        this.activity = activity;
    }

//========================================================================

    public void onPageFinished(WebView view, String url) {
        activity.removeDialog(0);
    }

//========================================================================

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The prefix check is case-sensitive; a matching URL opens through an ACTION_VIEW intent,
        // and returning true keeps the WebView from loading it, while every other URL loads in the
        // WebView.
        if (url.startsWith("sms:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            return true;
        }

        return false;
    }

//========================================================================

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Tracker.trackEvent("Widget load failed");
        Logger.error("Received error: " + errorCode + " " + description);
        // A load error of any code ends the payment through completeWithFailure after the toast;
        // nothing retries the load.
        Toast.makeText(view.getContext(),
                       ResourceLoader.getString(view.getContext(),"fetching_fail_no_data"),
                       Toast.LENGTH_LONG).show();
        activity.completeWithFailure();
    }

//========================================================================

    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        Logger.debug("UnhandledKeyEvent!");
    }
}
