package com.obbelia.android.lib.model;

import com.obbelia.android.BillingStatusPoller;
import com.obbelia.android.HttpRequestAction;
import com.obbelia.android.PaymentException;
import com.obbelia.android.Statistics;
import com.obbelia.android.Tracker;

final class ProcessingThread extends Thread {
    private Message message;
    final OfferPaymentProcessor processor;

    ProcessingThread(OfferPaymentProcessor processor, Message message) {
        this.processor = processor;
        this.message = message;
    }

    @Override
    public void run() {
        // Status is reset and saved before the server call; saving a new row inserts it and fills
        // requestId, which is sent below as the payment code.
        message.resetOptinStatus();
        message.setBillingStatus(0);
        message.save(processor.database);

        HttpRequestAction request = (HttpRequestAction) processor.service.getOfferTrigger().getReaction(0);

        // Without a request action nothing is sent or polled, but the listener is still told.
        if (request != null) {
            request.useXmlResponse();
            try {
                Statistics.addParam("payment code", message.getRequestId());
                Statistics.addParam("user id", message.getUserId());
                Tracker.trackEvent("Offers: notify server");
                request.execute(processor.service, message, processor.listener);

                message.setBillingStatus(0);
            } catch (PaymentException e) {
                // A failed request is only tracked; status polling still starts below.
                Tracker.trackEvent("Offers: notify failed");
            }

            new BillingStatusPoller(processor.context, processor.database).requestStatus(message,
                    new PaymentResultListener(this), true, 22);
        }

        if (processor.listener != null) {
            processor.listener.onPayment(message);
        }
    }
}
