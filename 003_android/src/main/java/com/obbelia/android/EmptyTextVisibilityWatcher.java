/*
 * Shows the given view while the edited text is empty and hides it once any text is entered; only
 * afterTextChanged acts.
 */
package com.obbelia.android;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

final class EmptyTextVisibilityWatcher implements TextWatcher {
	private TextView view;

	EmptyTextVisibilityWatcher(TextView view) {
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
		if (s.length() == 0) {
			view.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the view's layout space, so surrounding views do not shift.
			view.setVisibility(View.INVISIBLE);
		}
	}

}
