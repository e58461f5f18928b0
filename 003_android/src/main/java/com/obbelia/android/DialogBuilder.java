/*
 * Accumulates form fields in call order, so the dialog shows them in the order the add and set
 * methods ran, along with the button labels and icon flag. build hands everything to a
 * DialogWrapper with no message.
 */
package com.obbelia.android;

import java.util.ArrayList;

/**
 * Collects the parts of a server's form dialog in the order they come and builds its
 * {@link DialogWrapper}.
 */
final class DialogBuilder {
	/**
	 * This list is passed to the built wrapper as the same object, so adding after build also
	 * changes that wrapper's fields.
	 */
	private ArrayList fields = new ArrayList();
	private String acceptButton;
	private String cancelButton;
	private boolean showIcon;

	final void setText(String text) {
		fields.add(new HtmlTextField(text));
	}

	final void setWebView(String source) {
		fields.add(new WebViewField(source));
	}

	final void addInput(String label, String param, String value, String pattern, String errorLabel,
			int inputType, boolean remember, boolean compact) {
		fields.add(new EditTextField(label, param, value, pattern, errorLabel, inputType, remember, compact));
	}

	final void addCheckbox(String label, String param, boolean checked, int expected, String errorLabel,
			boolean remember) {
		fields.add(new CheckBoxField(label, param, checked, expected, errorLabel, remember));
	}

	final void addRadioGroup(String param, ChoiceOption[] options, int selected, int expected,
			String errorLabel, boolean remember) {
		fields.add(new RadioChoiceField(param, options, selected, expected, errorLabel, remember));
	}

	final void addSelect(String param, ChoiceOption[] options, int selected, int expected,
			String errorLabel, boolean remember) {
		fields.add(new SpinnerChoiceField(param, options, selected, expected, errorLabel, remember));
	}

	final void setAcceptButton(String text) {
		acceptButton = text;
	}

	final void setCancelButton(String text) {
		cancelButton = text;
	}

	final void showIcon() {
		showIcon = true;
	}

	final DialogWrapper build() {
		// Null button labels make createDialog fall back to the ok and cancel strings; text goes
		// in as an HtmlTextField rather than the message.
		return new DialogWrapper(null, fields, acceptButton, cancelButton, showIcon);
	}
}
