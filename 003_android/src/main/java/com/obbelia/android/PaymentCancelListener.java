/*
 * When its dialog is cancelled, it calls cancelPayment(false) first and only then sends a "Payment
 * canceled" event built from createAnalyticsParams.
 */
package com.obbelia.android;

import android.content.DialogInterface;

final class PaymentCancelListener implements DialogInterface.OnCancelListener {

		private ObbeliaActivity activity;

		PaymentCancelListener(ObbeliaActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public final void onCancel(DialogInterface dialog) {
			activity.cancelPayment(false);
            Tracker.trackEvent("Payment canceled", activity.createAnalyticsParams());
		}
	}
