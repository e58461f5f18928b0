package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;

class PaymentButtonClickListener implements View.OnClickListener {
	final ObbeliaActivity activity;

	PaymentButtonClickListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		try {
			activity.dismissDialog(2);
			switch (v.getId()) {
			case 4: { // ok button
				// With no phone and no email, payment starts at once. Otherwise dialog 7 is shown
				// first, and its accept button leads to startPayment.
				if (TextUtils.isEmpty(activity.config.getPhone())
						&& TextUtils.isEmpty(activity.config.getEmail())) {
					activity.showDialog(3);
					activity.startPayment();
				} else {
					activity.showDialog(7);
				}
				break;
			}
			case 5: { // decline button
				Analytics.track("Payment declined", activity.getTrackingParams());
				activity.finishPayment(false);
				break;
			}
			case 6: { // payment info button
				activity.showDialog(4);
				Analytics.track("Payment info clicked", activity.getTrackingParams());
				break;
			}
			case 7: {
				activity.showDialog(6);
				break;
			}
			case 11: {
				activity.openOffers();
			}
			}

		} catch (Exception ex) {
			ErrorLog.log(ex);
			activity.finishPayment(activity.defaultResult);
		}
	}

}
