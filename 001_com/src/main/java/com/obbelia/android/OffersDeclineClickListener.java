package com.obbelia.android;

import android.view.View;

class OffersDeclineClickListener implements View.OnClickListener {
	final ObbeliaActivity activity;

	OffersDeclineClickListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.dismissDialog(12);
		Analytics.track("Offers declined");
		// Finishes without calling finishPayment.
		activity.finish();
	}

}
