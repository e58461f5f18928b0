package com.obbelia.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One field of a form dialog: it builds its view, reads and checks what the user entered there,
 * and keeps its state in a Bundle.
 */
public abstract class FormField {

	public abstract View createView(Context context, DialogFactory factory);

	/**
	 * Name under which the value is sent to the server; null for fields without a value.
	 */
	public abstract String getParam();

	public abstract String readValue(View view);

	public abstract Bundle collectState(View view);

	public abstract Bundle saveState();

	public abstract boolean validate(View view);

	public abstract boolean isRemember();

	/**
	 * Adds the hidden red error label under a field and returns it; validate shows it.
	 */
	protected static TextView addErrorView(Context context, ViewGroup layout, String errorLabel) {
		TextView errorView = new TextView(context);
		errorView.setTextColor(Color.RED);
		errorView.setText(errorLabel);
		errorView.setId(DialogWrapper.newViewId());
		errorView.setVisibility(View.GONE);
		layout.addView(errorView);
		return errorView;
	}

	/**
	 * Shows the error label of a field that failed its check; always false, the check's result.
	 */
	protected static boolean showError(View view, int errorViewId) {
		View errorView = view.findViewById(errorViewId);
		if (errorView != null) {
			errorView.setVisibility(View.VISIBLE);
		}
		return false;
	}
}
