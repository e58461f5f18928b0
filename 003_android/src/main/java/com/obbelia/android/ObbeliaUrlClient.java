package com.obbelia.android;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ObbeliaUrlClient extends WebViewClient {
	private WebViewField owner;

	ObbeliaUrlClient(WebViewField owner) {
		this.owner = owner;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, final String url) {
		// Only obbelia: URLs with a listener set are consumed. Any other URL loads in the WebView.
		if (url.startsWith("obbelia:") && owner.listener != null) {
			owner.listener.onEvent(url);
			return true;
		}
		return false;
	}
}
