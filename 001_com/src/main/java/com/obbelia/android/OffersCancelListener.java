package com.obbelia.android;

import android.content.DialogInterface;

import java.util.HashMap;

class OffersCancelListener implements DialogInterface.OnCancelListener {
	final ObbeliaActivity activity;

	OffersCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.dismissDialog(12);
		HashMap params = new HashMap();
		// Needs activity.config to be non-null here.
		params.put("service id", activity.config.getServiceId());
		Analytics.track("Offers declined", params);
		activity.finish();
	}

}
