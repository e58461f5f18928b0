/*
 * Form field that offers its options as a Spinner in a vertical LinearLayout, with an optional red
 * error text under it. createView prefers a value stored for param over the initial selection and
 * gives the spinner and error view fresh ids; readValue, collectState and validate find them by
 * those ids, so they only work on views built by this instance's createView. saveState and the
 * Bundle constructor round-trip every field but the ids, and expected -1 disables the
 * required-choice check.
 */
package com.obbelia.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public final class SpinnerChoiceField extends FormField {

	private ChoiceOption[] options;
	private String param;
	private int selected;
	private int expected;
	private String errorLabel;
	private int spinnerId = View.NO_ID;
	private int errorViewId = View.NO_ID;
	private boolean remember;

	protected SpinnerChoiceField(String param,
			final ChoiceOption[] options, int selected, int expected,
			final String errorLabel, boolean remember) {
		this.param = param;
		this.options = options;
		this.selected = selected;
		this.expected = expected;
		this.errorLabel = errorLabel;
		this.remember = remember;
	}

	protected SpinnerChoiceField(Bundle data) {
		param = data.getString("com.obbelia.android.key.PARAM");
		selected = data.getInt("com.obbelia.android.key.SELECTED");
		// A missing key gives -1, so validate accepts any choice.
		expected = data.getInt("com.obbelia.android.key.EXPECTED", -1);
		errorLabel = data.getString("com.obbelia.android.key.ERROR_LABEL");
		remember = data.getBoolean("com.obbelia.android.key.REMEMBER");
		int count = data.getInt("com.obbelia.android.key.COUNT");
		options = new ChoiceOption[count];
		// Options are read from indexed keys; count 3 reads LABEL0 to LABEL2 and VALUE0 to VALUE2.
		for (int i = 0; i < count; ++i) {
			options[i] = new ChoiceOption(data.getString("com.obbelia.android.key.LABEL"
					+ i), data.getString("com.obbelia.android.key.VALUE"
					+ i));
		}
	}

	@Override
	public final View createView(final Context context,
			DialogFactory factory) {
		String storedValue = DialogWrapper.getStoredValue(context, param);

		Logger.debug("stored valie: " +storedValue);
		
		// The first option whose value equals the stored value wins; an empty or unmatched stored
		// value keeps the current index.
		if (!TextUtils.isEmpty(storedValue)) {
			for (int i = 0; i < options.length; i++) {
				String value = options[i].value;
				if (storedValue.equals(value)) {
					selected = i;
					break;
				}
			}
		}
		LinearLayout layout = new LinearLayout(context); 
		// 8 dp of padding above and below, converted to pixels for this context.
		int padding = ResourceLoader.dpToPx(context, 8);
		layout.setPadding(0, padding, 0, padding);
		final Spinner spinner = factory.createSpinner();
		spinnerId = DialogWrapper.newViewId();
		spinner.setId(spinnerId);
		String[] labels = new String[options.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = options[i].label;
		}
		// Labels are in option order, so a spinner position indexes options directly in readValue.
		ArrayAdapter<String> adapter = new SpinnerItemAdapter(context,
				labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// An out-of-range index is skipped and the spinner keeps its own initial position.
		if (selected >= 0 && selected < options.length) {
			spinner.setSelection(selected);
		}
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(spinner);
		if (errorLabel != null) {
			TextView errorView = new TextView(context);
			errorView.setTextColor(Color.RED);
			errorView.setText(errorLabel);
			errorViewId = DialogWrapper.newViewId();
			errorView.setId(errorViewId);
			errorView.setVisibility(View.GONE);
			layout.addView(errorView);
		}
		return layout;
	}

	@Override
	public final String getParam() {
		return param;
	}

	@Override
	public final String readValue(View view) {
		Spinner spinner = (Spinner) view.findViewById(spinnerId);
		if (spinner == null) {
			return null;
		}
		return options[spinner.getSelectedItemPosition()].value;
	}

	@Override
	public final Bundle collectState(View view) {
		Spinner spinner = (Spinner) view.findViewById(spinnerId);
		if (spinner != null) {
			// Copies the spinner position into selected so saveState records the user's choice.
			selected = spinner.getSelectedItemPosition();
		}
		return saveState();
	}

	@Override
	public final Bundle saveState() {
		Bundle data = new Bundle();
		data.putString("com.obbelia.android.key.PARAM", param);
		data.putInt("com.obbelia.android.key.SELECTED", selected);
		data.putInt("com.obbelia.android.key.EXPECTED", expected);
		data.putString("com.obbelia.android.key.ERROR_LABEL", errorLabel);
		data.putBoolean("com.obbelia.android.key.REMEMBER", remember);
		data.putInt("com.obbelia.android.key.COUNT", options.length);
		for (int i = 0; i < options.length; ++i) {
			data.putString("com.obbelia.android.key.LABEL" + i, options[i].label);
			data.putString("com.obbelia.android.key.VALUE" + i, options[i].value);
		}
		return data;
	}

	@Override
	public final boolean validate(View view) {
		Spinner spinner = (Spinner) view.findViewById(spinnerId);
		TextView errorView = (TextView) view.findViewById(errorViewId);
		// Without the error view (no errorLabel) or the spinner the field passes.
		if (errorView == null || spinner == null) {
			return true;
		}
		// Example: expected 1 with position 0 shows the error and returns false; a later valid
		// choice hides it again.
		if (expected != -1 && !TextUtils.isEmpty(errorLabel)) {
			if (spinner.getSelectedItemPosition() == expected) {
				errorView.setVisibility(View.GONE);
				return true;
			} else {
				errorView.setVisibility(View.VISIBLE);
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	public final boolean isRemember() {
		return remember;
	}
}
