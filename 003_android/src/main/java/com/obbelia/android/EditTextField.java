/*
 * Builds a labelled text input, prefilled with the stored value when remember is set, and reads,
 * checks and saves its text. The compact layout stacks the label over the input in a frame and
 * shows the label only while the input is empty. createView assigns the ids that readValue,
 * validate and collectState look up, so it must run first.
 */
package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Text input. A compact field shows its label inside the empty input, otherwise above it. The
 * value must match the pattern, when one is given; a mismatch shows the error label.
 */
public final class EditTextField extends FormField {
	private String label;
	private String param;
	private String value;
	private String pattern;
	private String errorLabel;
	private int inputType;
	private boolean remember;
	private boolean compact;
	/**
	 * Both ids are NO_ID until createView runs; errorViewId stays NO_ID when there is no error
	 * label.
	 */
	private int inputId = View.NO_ID;
	private int errorViewId = View.NO_ID;

	protected EditTextField(String label, String param, String value, String pattern,
			String errorLabel, int inputType, boolean remember, boolean compact) {
		this.label = label;
		this.param = param;
		this.value = value;
		this.pattern = pattern;
		this.errorLabel = errorLabel;
		this.inputType = inputType;
		this.remember = remember;
		this.compact = compact;
	}

	protected EditTextField(Bundle data) {
		this(data.getString("com.obbelia.android.key.LABEL"),
				data.getString("com.obbelia.android.key.PARAM"),
				data.getString("com.obbelia.android.key.VALUE"),
				data.getString("com.obbelia.android.key.PATTERN"),
				data.getString("com.obbelia.android.key.ERROR_LABEL"),
				data.getInt("com.obbelia.android.key.INPUT_TYPE", InputType.TYPE_CLASS_TEXT),
				data.getBoolean("com.obbelia.android.key.REMEMBER"),
				data.getBoolean("com.obbelia.android.key.COMPACT"));
	}

	@Override
	public final View createView(Context context, DialogFactory factory) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView labelView = factory.createLinkTextView();
		labelView.setText(label);
		EditText input = factory.createEditText();
		inputId = DialogWrapper.newViewId();
		input.setId(inputId);
		input.setInputType(inputType);
		String storedValue = DialogWrapper.getStoredValue(context, param);
		// A stored empty string does not count, so the given value is used. For example, stored ""
		// and value "12" shows "12".
		input.setText(remember && !TextUtils.isEmpty(storedValue) ? storedValue : value);
		if (compact) {
			FrameLayout frame = new FrameLayout(context);
			frame.addView(input);
			// The label is added after the input so it is drawn on top of the input inside the
			// frame.
			frame.addView(labelView);
			// Initial visibility follows the prefilled text; the added watcher handles later
			// edits.
			labelView.setVisibility(input.length() == 0 ? View.VISIBLE : View.INVISIBLE);
			input.addTextChangedListener(new EmptyTextVisibilityWatcher(labelView));
			layout.addView(frame);
		} else {
			layout.addView(labelView);
			layout.addView(input);
		}
		if (errorLabel != null) {
			TextView errorView = addErrorView(context, layout, errorLabel);
			errorViewId = errorView.getId();
			input.addTextChangedListener(new HideTextWatcher(errorView));
		}
		return layout;
	}

	@Override
	public final String getParam() {
		return param;
	}

	@Override
	public final String readValue(View view) {
		EditText input = (EditText) view.findViewById(inputId);
		// Returns null when the given tree lacks this input, and validate treats that as passing.
		return input == null ? null : input.getText().toString();
	}

	@Override
	public final Bundle collectState(View view) {
		String entered = readValue(view);
		// Keeps the last known value when the input is not found.
		if (entered != null) {
			value = entered;
		}
		return saveState();
	}

	@Override
	public final Bundle saveState() {
		Bundle data = new Bundle();
		data.putString("com.obbelia.android.key.LABEL", label);
		data.putString("com.obbelia.android.key.PARAM", param);
		data.putString("com.obbelia.android.key.VALUE", value);
		data.putString("com.obbelia.android.key.PATTERN", pattern);
		data.putString("com.obbelia.android.key.ERROR_LABEL", errorLabel);
		data.putInt("com.obbelia.android.key.INPUT_TYPE", inputType);
		data.putBoolean("com.obbelia.android.key.REMEMBER", remember);
		data.putBoolean("com.obbelia.android.key.COMPACT", compact);
		return data;
	}

	@Override
	public final boolean validate(View view) {
		String entered = readValue(view);
		// A null or empty pattern accepts anything. Otherwise the whole text must match: pattern
		// \d{5} accepts "12345" but not "123456".
		if (entered == null || TextUtils.isEmpty(pattern) || entered.matches(pattern)) {
			return true;
		}
		return showError(view, errorViewId);
	}

	@Override
	public final boolean isRemember() {
		return remember;
	}
}
