/*
 * Builds a check box, preloaded from the stored accepted value when remembering is on. It reads
 * the box back as "true" or "false", checks it against the expected state, and round-trips its
 * settings through a Bundle under fixed keys. createView must run before readValue, validate or
 * collectState, since those find the box by the id it assigns.
 */
package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * Check box. Expected 1 requires it checked and 2 unchecked; 0 accepts both. Its value is "true"
 * or "false".
 */
public final class CheckBoxField extends FormField {
	private String label;
	private String param;
	private boolean checked;
	private int expected;
	private String errorLabel;
	private boolean remember;
	/**
	 * Both ids stay View.NO_ID until createView assigns fresh ones; errorViewId stays NO_ID when
	 * there is no error label.
	 */
	private int checkBoxId = View.NO_ID;
	private int errorViewId = View.NO_ID;

	protected CheckBoxField(String label, String param, boolean checked, int expected,
			String errorLabel, boolean remember) {
		this.label = label;
		this.param = param;
		this.checked = checked;
		this.expected = expected;
		this.errorLabel = errorLabel;
		this.remember = remember;
	}

	protected CheckBoxField(Bundle data) {
		this(data.getString("com.obbelia.android.key.LABEL"),
				data.getString("com.obbelia.android.key.PARAM"),
				data.getBoolean("com.obbelia.android.key.CHECKED"),
				data.getInt("com.obbelia.android.key.EXPECTED"),
				data.getString("com.obbelia.android.key.ERROR_LABEL"),
				data.getBoolean("com.obbelia.android.key.REMEMBER"));
	}

	@Override
	public final View createView(Context context, DialogFactory factory) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		CheckBox checkBox = factory.createCheckBox();
		// Each view takes a new id from the shared counter, so fields of one form do not find each
		// other's widgets when looked up from the form root.
		checkBoxId = DialogWrapper.newViewId();
		checkBox.setId(checkBoxId);
		// The label may carry HTML markup; a null label shows as empty text.
		checkBox.setText(Html.fromHtml(label == null ? "" : label));
		String storedValue = DialogWrapper.getStoredValue(context, param);
		// The stored value wins only when remember is set and something was stored. For example, a
		// stored "false" unchecks a box whose checked is true.
		checkBox.setChecked(remember && !TextUtils.isEmpty(storedValue) ? Boolean.parseBoolean(storedValue) : checked);
		layout.addView(checkBox);
		if (errorLabel != null) {
			errorViewId = addErrorView(context, layout, errorLabel).getId();
		}
		return layout;
	}

	@Override
	public final String getParam() {
		return param;
	}

	@Override
	public final String readValue(View view) {
		CheckBox checkBox = (CheckBox) view.findViewById(checkBoxId);
		// Returns null when the given tree does not hold this box, and validate treats that as
		// passing.
		return checkBox == null ? null : Boolean.toString(checkBox.isChecked());
	}

	@Override
	public final Bundle collectState(View view) {
		String value = readValue(view);
		// Only a found box updates checked, so collecting before the view exists keeps the
		// constructor's value.
		if (value != null) {
			checked = Boolean.parseBoolean(value);
		}
		return saveState();
	}

	@Override
	public final Bundle saveState() {
		Bundle data = new Bundle();
		data.putString("com.obbelia.android.key.LABEL", label);
		data.putString("com.obbelia.android.key.PARAM", param);
		data.putBoolean("com.obbelia.android.key.CHECKED", checked);
		data.putInt("com.obbelia.android.key.EXPECTED", expected);
		data.putString("com.obbelia.android.key.ERROR_LABEL", errorLabel);
		data.putBoolean("com.obbelia.android.key.REMEMBER", remember);
		return data;
	}

	@Override
	public final boolean validate(View view) {
		String value = readValue(view);
		// Passes with expected 0, or when the state equals the wanted one: expected 1 wants
		// "true", and any other nonzero expected wants "false".
		if (value == null || expected == 0 || Boolean.parseBoolean(value) == (expected == 1)) {
			return true;
		}
		return showError(view, errorViewId);
	}

	@Override
	public final boolean isRemember() {
		return remember;
	}
}
