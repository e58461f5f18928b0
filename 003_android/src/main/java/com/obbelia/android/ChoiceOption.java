package com.obbelia.android;

/**
 * One choice of a radio group or select field: the label shown and the value sent.
 */
final class ChoiceOption {
	final String label;
	final String value;

	ChoiceOption(String label, String value) {
		this.label = label;
		this.value = value;
	}
}
