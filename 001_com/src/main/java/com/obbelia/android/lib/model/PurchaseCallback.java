package com.obbelia.android.lib.model;

import com.obbelia.android.Analytics;
import com.obbelia.android.PaymentCallback;

class PurchaseCallback implements PaymentCallback {

    final PaymentThread owner;

//========================================================================

    PurchaseCallback(PaymentThread owner) {
        this.owner = owner;
    }

//========================================================================

    @Override
    public void onResult(Payment payment) {
        synchronized (payment) {
            if (payment.getStatus() != 1) {
                if (!owner.session.running) {
                    Analytics.track("purchase info from server");
                }
                owner.session.callback.onComplete();
            }
        }
    }
}
