/*
 * Array adapter over option labels using the platform simple_spinner_item layout. getView draws
 * the closed spinner's text white at 15 sp; drop-down rows use whatever drop-down layout the
 * caller sets.
 */
package com.obbelia.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

final class SpinnerItemAdapter extends ArrayAdapter<String> {
	SpinnerItemAdapter(Context context, String[] labels) {
		super(context, android.R.layout.simple_spinner_item,
				labels);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) super.getView(position, convertView, parent);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(15);
		return tv;
	}
}
