/*
 * Keeps one prompt's settings, rebuilds them from a Bundle and writes them back under the same
 * keys, so the action can be stored and restored. toBundle also adds a "ui_prompt" TYPE entry.
 * execute turns the settings into a field list and hands it to the callback as a dialog.
 */
package com.obbelia.android;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import com.obbelia.android.lib.model.ListCallback;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.ServiceConfig;

import java.util.ArrayList;

/**
 * The ui_prompt action: asks the user for one value, shown as a form with a single input. The
 * display_error text, when given, stands above the input.
 */
public final class ProcessingAction implements Action {
	private String name;
	private String param;
	private String pattern;
	private String label;
	private String errorLabel;
	private String displayError;
	private boolean remember;
	private int inputType;

	public ProcessingAction(String name, String param, String pattern, String label, String errorLabel,
			String displayError, boolean remember, int inputType) {
		this.name = name;
		this.param = param;
		this.pattern = pattern;
		this.label = label;
		this.errorLabel = errorLabel;
		this.displayError = displayError;
		this.remember = remember;
		this.inputType = inputType;
	}

	/**
	 * A missing REMEMBER entry defaults to true and a missing INPUT_TYPE to plain text; missing
	 * string entries stay null.
	 */
	public ProcessingAction(Bundle bundle) {
		this(bundle.getString("com.obbelia.android.bundle.NAME"),
				bundle.getString("com.obbelia.android.bundle.PARAM"),
				bundle.getString("com.obbelia.android.bundle.PATTERN"),
				bundle.getString("com.obbelia.android.bundle.LABEL"),
				bundle.getString("com.obbelia.android.bundle.ERROR_LABEL"),
				bundle.getString("com.obbelia.android.bundle.DISPLAY_ERROR"),
				bundle.getBoolean("com.obbelia.android.bundle.REMEMBER", true),
				bundle.getInt("com.obbelia.android.bundle.INPUT_TYPE", InputType.TYPE_CLASS_TEXT));
	}

	@Override
	public void execute(ServiceConfig config, Message message, ListCallback callback) {
		ArrayList fields = new ArrayList();
		// TextUtils.isEmpty is true for both null and an empty string, so neither one adds an
		// error line.
		if (!TextUtils.isEmpty(displayError)) {
			fields.add(new HtmlTextField(displayError));
		}
		fields.add(new EditTextField(label, param, null, pattern, errorLabel, inputType, remember, false));
		// The prompt reaches the user through onPaymentError, as a DialogWrapper that carries only
		// the field list.
		callback.onPaymentError(new DialogWrapper(null, fields, null, null, false));
	}

	@Override
	public void addParam(ActionParam param) {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.NAME", name);
		bundle.putString("com.obbelia.android.bundle.PARAM", param);
		bundle.putString("com.obbelia.android.bundle.PATTERN", pattern);
		bundle.putString("com.obbelia.android.bundle.LABEL", label);
		bundle.putString("com.obbelia.android.bundle.ERROR_LABEL", errorLabel);
		bundle.putString("com.obbelia.android.bundle.DISPLAY_ERROR", displayError);
		bundle.putBoolean("com.obbelia.android.bundle.REMEMBER", remember);
		bundle.putInt("com.obbelia.android.bundle.INPUT_TYPE", inputType);
		// The Bundle constructor does not read TYPE back; only the other eight keys are restored
		// from it.
		bundle.putString("com.obbelia.android.bundle.TYPE", "ui_prompt");
		return bundle;
	}
}
