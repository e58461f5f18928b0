package com.obbelia.android.lib.model;

import android.os.Bundle;

/**
 * One step a card-billing dialog can take, known by its name.
 */
public class CcbAction
{
	private String name;

	public CcbAction(String name)
	{
		this.name = name;
	}

	public CcbAction(Bundle bundle)
	{
		this(bundle.getString("com.obbelia.android.key.NAME"));
	}

	public String getName()
	{
		return name;
	}

	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.key.NAME", name);
		return bundle;
	}
}
