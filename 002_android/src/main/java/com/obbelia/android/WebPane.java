package com.obbelia.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * Read-only pane that shows source in a WebView and hands obbelia: links to the listener set with
 * setListener.
 */
public class WebPane extends FormField
{
	private String source;
	/**
	 * Package-private so WebPaneClient can read it. It is not saved by saveState, so a pane rebuilt
	 * from a Bundle has no listener until setListener is called again.
	 */
	EventListener listener;

	public WebPane(String source)
	{
		this.source = source;
	}

	public WebPane(Bundle extras)
	{
		this.source = extras.getString("com.obbelia.android.key.SOURCE");
	}

	@Override
	@SuppressWarnings("deprecation")
	public View createView(Context context, DialogFactory factory)
	{
		WebView view = new WebView(context);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
														   ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setBackgroundColor(Color.TRANSPARENT);
		String html = source;
		// getColor(int) is deprecated, which is why the method suppresses deprecation warnings.
		int color = context.getResources().getColor(android.R.color.primary_text_dark);
		// wrap the source so it is drawn in the theme's text colour
		html = "<font color=\"rgb("
				+ Color.red(color) + ","
				+ Color.green(color) + ","
				+ Color.blue(color)
				+ ")\">" + html + "</font>";
		view.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
		view.getSettings().setJavaScriptEnabled(true);
		// Links go through WebPaneClient, which sends obbelia: URLs to listener instead of loading
		// them.
		view.setWebViewClient(new WebPaneClient(this));
		return view;
	}

	public void setListener(EventListener listener)
	{
		this.listener = listener;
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
		base.putString("com.obbelia.android.key.SOURCE", source);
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
