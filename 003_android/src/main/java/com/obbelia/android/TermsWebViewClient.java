/*
 * Watches link loads in a WebView. A link equal, ignoring case, to "obbelia:dialog/terms" opens a
 * price dialog. Returning false lets the WebView still load every URL itself.
 */
package com.obbelia.android;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class TermsWebViewClient extends WebViewClient {
	private ObbeliaActivity activity;

	TermsWebViewClient(ObbeliaActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.equalsIgnoreCase("obbelia:dialog/terms")) {
			Dialog dialog = ObbeliaActivity.createPriceDialogWithoutButtons(activity);
			dialog.setOnKeyListener(ObbeliaActivity.dialogKeyListener);
			dialog.show();
		}
		return false;
	}
}
