/*
 * Hides the given view with GONE after every text change, including one that clears the text;
 * nothing here shows it again, and its space is released.
 */
package com.obbelia.android;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

final class HideTextWatcher implements TextWatcher {
	private TextView view;

	HideTextWatcher(TextView view) {
		this.view = view;
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public final void afterTextChanged(Editable s) {
		view.setVisibility(View.GONE);
	}

}
