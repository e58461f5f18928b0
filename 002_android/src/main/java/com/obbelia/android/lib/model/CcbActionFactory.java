package com.obbelia.android.lib.model;

import android.content.Context;
import android.os.Bundle;

/**
 * Rebuilds a card-billing step from the Bundle its toBundle wrote.
 */
public final class CcbActionFactory
{
	public static CcbAction fromBundle(Context context, ServiceConfig model, Bundle bundle)
	{
		if (bundle == null)
		{
			return null;
		}
		if ("FIELDS".equals(bundle.getString("com.obbelia.android.key.ATYPE")))
		{
			return new FieldsAction(bundle);
		}
		return new CcbAction(bundle);
	}
}
