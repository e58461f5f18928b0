package com.obbelia.android;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebPaneClient extends WebViewClient
{
	final WebPane pane;

	WebPaneClient(WebPane pane)
	{
		this.pane = pane;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Logger.debug("Url: " + url);
		// Consumes obbelia: URLs only while a listener is set. Any other URL returns false and the
		// WebView loads it itself.
		if (url.startsWith("obbelia:") && pane.listener != null)
		{
			pane.listener.onEvent(url);
			return true;
		}
		return false;
	}
}
