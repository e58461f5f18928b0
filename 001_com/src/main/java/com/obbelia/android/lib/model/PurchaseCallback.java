/*
 * Receives status reports from the poller that PaymentThread starts. Under the payment's lock,
 * once the status has moved off the 1 that PaymentThread set, it releases processor.timeout, first
 * tracking an event when the processor is no longer running.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.Tracker;
import com.obbelia.android.BillingStatusCallback;

class PurchaseCallback implements BillingStatusCallback {

    final PaymentThread owner;

//========================================================================

    PurchaseCallback(PaymentThread owner) {
        this.owner = owner;
    }

//========================================================================

    @Override
    public void onBillingStatus(Message payment) {
        synchronized (payment) {
            if (payment.getBillingStatus() != 1) {
                if (!owner.processor.running) {
                    Tracker.trackEvent("purchase info from server");
                }
                owner.processor.timeout.release();
            }
        }
    }
}
