/*
 * Display-only form field that shows its HTML source in a transparent WebView, with text tinted to
 * the platform primary_text_dark color. It has no param or value, always validates and is not
 * remembered; the source round-trips through a Bundle under the SOURCE key. Links starting with
 * obbelia: go to the listener through ObbeliaUrlClient.
 */
package com.obbelia.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

public final class WebViewField extends FormField {
	private String source;
	/**
	 * Package-visible so ObbeliaUrlClient can forward obbelia: URLs. While it is null, those links
	 * load in the WebView.
	 */
	EventListener listener;

	public WebViewField(String source) {
		this.source = source;
	}

	public WebViewField(Bundle data) {
		this.source = data.getString("com.obbelia.android.key.SOURCE");
	}

	@SuppressWarnings("deprecation")
	@Override
	public final View createView(final Context context,
			DialogFactory factory) {
		final WebView view = new WebView(context);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		view.setBackgroundColor(Color.TRANSPARENT);
		int fgcolor = context.getResources().getColor(
				android.R.color.primary_text_dark);

		// Builds a CSS color from the resource; for opaque white it gives rgb(255,255,255), and
		// alpha is dropped.
		String textColor = "rgb(" + Color.red(fgcolor) + "," + Color.green(fgcolor) + ","
				+ Color.blue(fgcolor) + ")";
		// The whole source is wrapped in one font tag so text without its own color uses that
		// tint.
		String styledText = "<font color=\"" + textColor + "\">" + source + "</font>" ;
		view.loadDataWithBaseURL("", styledText, "text/html",
				"UTF-8", "");

		view.getSettings().setJavaScriptEnabled(true);

		// The client holds this field, so a listener set later through setListener still receives
		// link events.
		view.setWebViewClient(new ObbeliaUrlClient(this));


		return view;
	}

	public final void setListener(EventListener listener) {
		this.listener = listener;
	}

	@Override
	public final String getParam() {
		return null;
	}

	@Override
	public final String readValue(View view) {
		return null;
	}

	@Override
	public final Bundle collectState(View view) {
		return saveState();
	}

	@Override
	public final Bundle saveState() {
		Bundle data = new Bundle();
		data.putString("com.obbelia.android.key.SOURCE", source);
		return data;
	}

	@Override
	public final boolean validate(View view) {
		return true;
	}

	@Override
	public final boolean isRemember() {
		return false;
	}
}
