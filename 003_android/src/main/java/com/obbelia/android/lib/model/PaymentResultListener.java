package com.obbelia.android.lib.model;

import com.obbelia.android.BillingStatusCallback;
import com.obbelia.android.Tracker;

final class PaymentResultListener implements BillingStatusCallback {
    private ProcessingThread thread;

    PaymentResultListener(ProcessingThread thread) {
        this.thread = thread;
    }

    @Override
    public void onBillingStatus(Message message) {
        // Status 2 (set for CONFIRMED) is broadcast and reported; status 3 (BILLFAIL) is only
        // reported, to a listener if the processor has one; other statuses are ignored.
        if (message.getBillingStatus() == 2) {
            Tracker.trackEvent("Purchase successful");
            message.broadcastStatus(thread.processor.context);
            if (thread.processor.listener != null)
                thread.processor.listener.onPayment(message);
        } else if (message.getBillingStatus() == 3 && thread.processor.listener != null) {
            thread.processor.listener.onPayment(message);
        }
    }

}
