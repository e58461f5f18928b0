package com.obbelia.android;

import android.view.View;

class ButtonClickListener implements View.OnClickListener {
	final ObbeliaActivity activity;

	ButtonClickListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		try {
			// dismissDialog throws if dialog 7 was never shown. The catch then ends the payment
			// with defaultResult.
			activity.dismissDialog(7);
			switch (v.getId()) {
			case 4: { // accept button
				// Dialog 3 is shown before startPayment runs.
				activity.showDialog(3);
				Analytics.track("Payment confirmation accepted", activity.getTrackingParams());
				activity.startPayment();
				break;
			}
			case 5: { // decline button
				activity.finishPayment(false);
				Analytics.track("Payment confirmation declined", activity.getTrackingParams());
				Analytics.track("Payment declined", activity.getTrackingParams());
			}
			}

		} catch (Exception ex) {
			ErrorLog.log(ex);
			activity.finishPayment(activity.defaultResult);
		}
	}

}
