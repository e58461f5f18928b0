package com.obbelia.android.lib.model;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A card-billing step with the fields it asks for (name to check pattern, empty for none) and the
 * server's answer: the next step's URL, a success message or an error.
 */
public class FieldsAction extends CcbAction
{
	private HashMap fields;
	private String nextUrl;
	private String successMessage;
	private String error;

	public FieldsAction(String name, Map fields, String nextUrl, String successMessage, String error)
	{
		super(name);
		this.fields = fields != null ? new HashMap(fields) : new HashMap();
		this.nextUrl = nextUrl;
		this.successMessage = successMessage;
		this.error = error;
	}

	public FieldsAction(Bundle bundle)
	{
		this(bundle.getString("com.obbelia.android.key.NAME"),
				(Map) bundle.getSerializable("com.obbelia.android.key.FIELDS"),
				bundle.getString("com.obbelia.android.key.NEXT_URL"),
				bundle.getString("com.obbelia.android.key.SUCCESS"),
				bundle.getString("com.obbelia.android.key.ERROR"));
	}

	/**
	 * The pattern the field's value must match, "" for any value, or null when the step does not
	 * ask for the field.
	 */
	public String getField(String name)
	{
		return (String) fields.get(name);
	}

	public String getNextUrl()
	{
		return nextUrl;
	}

	public String getSuccessMessage()
	{
		return successMessage;
	}

	public String getError()
	{
		return error;
	}

	@Override
	public Bundle toBundle()
	{
		Bundle bundle = super.toBundle();
		bundle.putString("com.obbelia.android.key.ATYPE", "FIELDS");
		bundle.putSerializable("com.obbelia.android.key.FIELDS", fields);
		bundle.putString("com.obbelia.android.key.NEXT_URL", nextUrl);
		bundle.putString("com.obbelia.android.key.SUCCESS", successMessage);
		bundle.putString("com.obbelia.android.key.ERROR", error);
		return bundle;
	}
}
