/*
 * Cancel handler for the payment stage. It calls cancelPayment(false) and then tracks "Payment
 * canceled" with the activity's analytics parameters.
 */
package com.obbelia.android;

import android.content.DialogInterface;

final class PaymentCancelHandler implements DialogInterface.OnCancelListener {
    private ObbeliaActivity activity;

    PaymentCancelHandler(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.cancelPayment(false);
        Tracker.trackEvent("Payment canceled", activity.createAnalyticsParams());
    }
}
