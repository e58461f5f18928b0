package com.obbelia.android;

import android.content.DialogInterface;

import java.util.Map;

class PriceChangeListener implements DialogInterface.OnClickListener {
	final ObbeliaActivity activity;

	PriceChangeListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Map<String, String> params = activity.getTrackingParams();
		// direction must be computed before selectedPrice is overwritten. Moving from 1 to 3 gives
		// "2", and a lower choice gives a negative value.
		params.put("tc", Integer.toString(which));
		params.put("direction", Integer.toString(which - activity.selectedPrice));
		Analytics.track("Virtual Credits Price Changed", params);

		activity.selectedPrice = which;
		dialog.dismiss();
		activity.showDialog(2);
	}

}
