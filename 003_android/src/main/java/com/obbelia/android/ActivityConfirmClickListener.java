package com.obbelia.android;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Handles the confirmation dialog buttons. Any exception raised while handling a click is logged
 * and reported as the payment result with the activity's message.
 */
final class ActivityConfirmClickListener implements OnClickListener {
	
	private ObbeliaActivity activity;
	
	ActivityConfirmClickListener(ObbeliaActivity context) {
	    this.activity = context;
    }
	
	public final void onClick(View v) {
		try {
			// Dismissed before the id is checked, so the dialog also closes for ids the switch
			// ignores.
			activity.dismissDialog(6);

			switch (v.getId()) {
				case 4: // confirm
					activity.showDialog(2);
					Tracker.trackEvent("Payment confirmation accepted", activity.createAnalyticsParams());
					ObbeliaActivity.acceptPayment(activity);
					break;
				case 5: // decline
					activity.cancelPayment(false);
					Tracker.trackEvent("Payment confirmation declined", activity.createAnalyticsParams());
					Tracker.trackEvent("Payment declined", activity.createAnalyticsParams());
					break;
			}
		} catch (Exception e) {
			Logger.logException(e);

			activity.onPayment(activity.message);
		}
    }
}
