/*
 * Read-only form field that renders an HTML string as styled text; it has no param or value,
 * always validates, and round-trips its text through a Bundle under a single TEXT key.
 */
package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class HtmlPane extends FormField
{
	public final String text;

	protected HtmlPane(String text)
	{
		this.text = text;
	}

	protected HtmlPane(Bundle extras)
	{
		// Reads the same TEXT key that saveState writes.
		text = extras.getString("com.obbelia.android.key.TEXT");
	}

	@Override
	public View createView(Context context, DialogFactory factory)
	{
		TextView retv = factory.createTextView();
		// Html.fromHtml turns the markup into styled spans, so tags show as formatting rather than
		// raw text.
		retv.setText(Html.fromHtml(text));
		return retv;
	}

	@Override
	public String getParam()
	{
		return null;
	}

	@Override
	public String readValue(View view)
	{
		return null;
	}

	@Override
	public Bundle collectState(View dialogView)
	{
		return saveState();
	}

	@Override
	public Bundle saveState()
	{
		Bundle base = new Bundle();
		base.putString("com.obbelia.android.key.TEXT", text);
		return base;
	}

	@Override
	public boolean isRemember()
	{
		return false;
	}

	@Override
	public boolean validate(View baseView)
	{
		return true;
	}
}
