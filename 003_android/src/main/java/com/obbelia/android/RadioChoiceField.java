/*
 * Form field that offers its options as a RadioGroup of buttons, with an optional red error text
 * below them. createView prefers a value stored for param over the initial selection and gives the
 * group, each button and the error view fresh ids; readValue, collectState and validate look views
 * up by those ids, so they only find them after createView has run on this instance. saveState and
 * the Bundle constructor round-trip every field but the ids, and expected -1 turns the
 * required-choice check off.
 */
package com.obbelia.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public final class RadioChoiceField extends FormField {
	private ChoiceOption[] options;
	private String param;
	private int selected;
	private int expected;
	private String errorLabel;
	private int[] optionIds;
	private int groupId = View.NO_ID;
	private int errorViewId = View.NO_ID;
	private boolean remember;

	protected RadioChoiceField(String param, final ChoiceOption[] options,
			int selected, int expected, String errorLabel,
			boolean remember) {
		this.param = param;
		this.options = options;
		this.selected = selected;
		this.expected = expected;
		this.errorLabel = errorLabel;
		// Filled with button ids in createView, one per option in the same order.
		this.optionIds = new int[options.length];
		this.remember = remember;
	}

	protected RadioChoiceField(Bundle data) {
		param = data.getString("com.obbelia.android.key.PARAM");
		selected = data.getInt("com.obbelia.android.key.SELECTED");
		// A missing key gives -1, which disables the check in validate.
		expected = data.getInt("com.obbelia.android.key.EXPECTED", -1);
		errorLabel = data.getString("com.obbelia.android.key.ERROR_LABEL");
		remember = data.getBoolean("com.obbelia.android.key.REMEMBER");
		int count = data.getInt("com.obbelia.android.key.COUNT");
		options = new ChoiceOption[count];
		optionIds = new int[count];
		// Options come back from indexed keys; with count 2 it reads LABEL0, VALUE0, LABEL1 and
		// VALUE1.
		for (int i = 0; i < count; ++i) {
			options[i] = new ChoiceOption(data.getString("com.obbelia.android.key.LABEL"
					+ i), data.getString("com.obbelia.android.key.VALUE"
					+ i));
		}
	}

	@Override
	public final View createView(final Context context,
			DialogFactory factory) {
		// The first option whose value equals the stored value becomes selected; an empty or
		// unmatched stored value keeps the current index.
		String storedValue = DialogWrapper.getStoredValue(context, param);
		if (!TextUtils.isEmpty(storedValue)) {
			for (int i = 0; i < options.length; i++) {
				String value = options[i].value;
				if (storedValue.equals(value)) {
					selected = i;
					break;
				}
			}
		}
		RadioGroup group = new RadioGroup(context);
		groupId = DialogWrapper.newViewId();
		group.setId(groupId);
		for (int i = 0; i < options.length; ++i) {
			final RadioButton button = factory.createRadioButton();
			button.setText(options[i].label);
			optionIds[i] = DialogWrapper.newViewId();
			button.setId(optionIds[i]);
			group.addView(button);
			// A selected index outside the options checks no button.
			if (selected == i) {
				button.setChecked(true);
			}
		}
		if (errorLabel != null) {
			TextView errorView = new TextView(context);
			errorView.setTextColor(Color.RED);
			errorView.setText(errorLabel);
			errorViewId = DialogWrapper.newViewId();
			errorView.setId(errorViewId);
			errorView.setVisibility(View.GONE);
			group.addView(errorView);
		}
		return group;
	}

	@Override
	public final String getParam() {
		return param;
	}

	@Override
	public final String readValue(View view) {
		RadioGroup group = (RadioGroup) view.findViewById(groupId);
		if (group == null) {
			return null;
		}
		// With no button checked selectedIndex gives 0, so the first option's value is returned.
		ChoiceOption option = options[selectedIndex(group)];
		if (option != null) {
			return option.value;
		}
		return null;
	}

	@Override
	public final Bundle collectState(View view) {
		RadioGroup group = (RadioGroup) view.findViewById(groupId);
		if (group != null) {
			selected = selectedIndex(group);
		}
		return saveState();
	}

	/**
	 * Maps the checked button id back to its option index; with ids {101, 102, 103} and 102
	 * checked it returns 1. No match, including -1 for nothing checked, gives 0.
	 */
	private int selectedIndex(RadioGroup group) {
		int checkedId = group.getCheckedRadioButtonId();
		for (int i = 0; i < optionIds.length; ++i) {
			if (optionIds[i] == checkedId) {
				return i;
			}
		}
		return 0;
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
			data.putString("com.obbelia.android.key.LABEL" + i,
					options[i].label);
			data.putString("com.obbelia.android.key.VALUE" + i,
					options[i].value);
		}
		return data;
	}

	@Override
	public final boolean validate(View view) {
		RadioGroup group = (RadioGroup) view.findViewById(groupId);
		TextView errorView = (TextView) view.findViewById(errorViewId);
		// Without the error view (no errorLabel) or the group there is nothing to check, so the
		// field passes.
		if (errorView == null || group == null) {
			return true;
		}
		// Example: expected 2 with option 0 chosen shows the error and returns false.
		if (expected != -1 && !TextUtils.isEmpty(errorLabel)) {
			if (selectedIndex(group) == expected) {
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
