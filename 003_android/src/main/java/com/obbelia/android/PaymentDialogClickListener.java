package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Payment information dialog buttons
 * 
 */
final class PaymentDialogClickListener implements OnClickListener {
	
	private ObbeliaActivity activity;
	
	PaymentDialogClickListener(ObbeliaActivity activity) {
	    this.activity = activity;
    }

	public final void onClick(View v) {
		try {
			// Dismissed first, so every button closes the payment information dialog, including
			// ids the switch ignores.
			activity.dismissDialog(1);
			switch (v.getId()) {
				case 4: // Pay now dialog button
					// Without confirmation texts the payment starts right away,
					// otherwise the confirmation dialog is shown.
					if (TextUtils.isEmpty(activity.service.getConfirmationText())
							&& TextUtils.isEmpty(activity.service.getConfirmationHtml())) {
						activity.showDialog(2);
						ObbeliaActivity.acceptPayment(activity);
					} else {
						activity.showDialog(6);
					}
					break;

				case 6: // Payment info button
					activity.showDialog(3);
					Tracker.trackEvent("Payment info clicked", activity.createAnalyticsParams());
					break;

				case 11:
					activity.completeWithAlternativeMethod();
					break;

				case 5: // Cancel button
					Tracker.trackEvent("Payment declined", activity.createAnalyticsParams());

					activity.cancelPayment(false);
					break;

				case 7:
					activity.showDialog(5);
					break;
			}
		} catch (Exception e) {
			Logger.logException(e);

			activity.onPayment(activity.message);
		}
    }
}
