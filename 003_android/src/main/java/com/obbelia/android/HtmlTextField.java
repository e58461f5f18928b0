/*
 * Display-only form field that renders its HTML string in a link text view made by the factory. It
 * has no param or value, always validates and is not remembered; the html round-trips through a
 * Bundle under the TEXT key, which the Bundle constructor reads back.
 */
package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public final class HtmlTextField extends FormField {
	private String html;

	protected HtmlTextField(String html) {
		this.html = html;
	}

	protected HtmlTextField(Bundle data) {
		this.html = data.getString("com.obbelia.android.key.TEXT");
	}

	@Override
	public final View createView(Context context, DialogFactory factory) {
		TextView view = factory.createLinkTextView();
		view.setText(Html.fromHtml(html));
		return view;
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
		// The view holds no state, so this gives the same Bundle as saveState.
		return saveState();
	}

	@Override
	public final Bundle saveState() {
		Bundle data = new Bundle();
		data.putString("com.obbelia.android.key.TEXT", html);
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
