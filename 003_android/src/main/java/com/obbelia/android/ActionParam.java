package com.obbelia.android;

import java.io.Serializable;

public final class ActionParam implements Serializable {
	private String name;
	private String value;
	private boolean required;

	public ActionParam(String name, String value, boolean required) {
		this.name = name;
		this.value = value;
		this.required = required;
	}

	final protected void setValue(String s) {
		this.value = s;
	}

	final protected String getName() {
		return this.name;
	}

	final protected String getValue() {
		return this.value;
	}

	final protected boolean isRequired() {
		return this.required;
	}
}
