package com.obbelia.android.lib.model;

import com.obbelia.android.BillingStatusCallback;
import com.obbelia.android.Tracker;

import java.util.HashMap;
import java.util.Map;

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
            Map<String, String> params = new HashMap<String, String>();
            params.put("billing type", "offer");
            Tracker.trackEvent("Purchase successful");
            message.broadcastStatus(thread.processor.context);
            if (thread.processor.listener != null)
                thread.processor.listener.onPayment(message);
        } else if (message.getBillingStatus() == 3 && thread.processor.listener != null) {
            thread.processor.listener.onPayment(message);
        }
    }

}
