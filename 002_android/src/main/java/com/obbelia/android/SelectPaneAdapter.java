/*
 * Spinner adapter that draws the closed spinner's row as white 15sp text; only getView is
 * overridden, so drop-down rows keep ArrayAdapter's styling.
 */
package com.obbelia.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class SelectPaneAdapter extends ArrayAdapter<String>
{
	final SelectPane pane;

	SelectPaneAdapter(SelectPane pane, Context context, int textViewResourceId, String[] objects)
	{
		super(context, textViewResourceId, objects);
		this.pane = pane;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The cast holds because the root of simple_spinner_item is a TextView.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setTextColor(Color.WHITE);
		view.setTextSize(15);
		return view;
	}
}
