/*
 * Handles the activity's web page. A finished load removes the activity's dialog with id 0, and
 * sms: links open through a system ACTION_VIEW intent instead of the view. Unhandled keys are
 * dropped, and a load error is tracked, shown as a long toast, and ends the activity with failure.
 */
package com.obbelia.android.lib.model;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.ResourceLoader;
import com.obbelia.android.Tracker;

final class ObbeliaWebViewClient extends WebViewClient {

	private ObbeliaActivity activity;
	

	ObbeliaWebViewClient(ObbeliaActivity activity) {
		this.activity = activity;
	}

	
    @Override
    public void onPageFinished(WebView view, String url) {
        activity.removeDialog(0);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // sms links are handed over to the system
        if (url.startsWith("sms:")) {
            // The prefix check is case-sensitive. Only URLs starting with lowercase sms: go to the
            // system; every other URL, including SMS:, stays in the view.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url)); 
            activity.startActivity(i);
            return true; // do not process url
        }
        // let webView process it
        return false;
    }

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {}


	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {

		Tracker.trackEvent("Widget load failed");

		Toast.makeText(view.getContext(), 
				ResourceLoader.getString(view.getContext(), "fetching_fail_no_data"), 
				Toast.LENGTH_LONG).show();
		activity.completeWithFailure();
	}
}
