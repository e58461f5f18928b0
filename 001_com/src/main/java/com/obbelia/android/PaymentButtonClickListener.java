/*
 * Maps button ids in the payment dialog to payment steps: accept, decline, info and two more ids.
 * Any exception falls back to delivering the activity's current message through onPayment.
 */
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
			// Runs for every id. dismissDialog throws if dialog 1 was never shown, and that ends
			// in the catch below.
			activity.dismissDialog(1);
			switch (v.getId()) {
			case 4: { // ok button
				// With no confirmation text and no confirmation HTML, payment is accepted at once.
				// Otherwise dialog 6 is shown first.
				if (TextUtils.isEmpty(activity.service.getConfirmationText())
						&& TextUtils.isEmpty(activity.service.getConfirmationHtml())) {
					activity.showDialog(2);
					ObbeliaActivity.acceptPayment(activity);
				} else {
					activity.showDialog(6);
				}
				break;
			}
			case 5: { // decline button
				Tracker.trackEvent("Payment declined", activity.createAnalyticsParams());
				activity.cancelPayment(false);
				break;
			}
			case 6: { // payment info button
				activity.showDialog(3);
				Tracker.trackEvent("Payment info clicked", activity.createAnalyticsParams());
				break;
			}
			case 7: {
				activity.showDialog(5);
				break;
			}
			case 11: {
				activity.cancelPayment(false);
			}
			}

		} catch (Exception ex) {
			Logger.logException(ex);
			activity.onPayment(activity.message);
		}
	}

}
