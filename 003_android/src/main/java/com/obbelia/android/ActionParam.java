/*
 * Holds one named request parameter with its value, a required flag and an optional validation
 * pattern; the value stays mutable so an action can fill it in later, and the class is
 * Serializable so parameter maps can travel inside a Bundle.
 */
package com.obbelia.android;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class ActionParam implements Serializable {
	private String name;
	private String value;
	private boolean required;
	private Pattern pattern;

	public ActionParam(String name, String value, boolean required) {
		this.name = name;
		this.value = value;
		this.required = required;
	}

	/**
	 * Also keeps the regex the action's XML gave for the value (null when none or invalid).
	 */
	public ActionParam(String name, String value, boolean required, Pattern pattern) {
		this(name, value, required);
		this.pattern = pattern;
	}

	public final void setValue(String s) {
		this.value = s;
	}

	public final String getName() {
		return this.name;
	}

	public final String getValue() {
		return this.value;
	}

	public final boolean isRequired() {
		return this.required;
	}

	public final Pattern getPattern() {
		return this.pattern;
	}
}
