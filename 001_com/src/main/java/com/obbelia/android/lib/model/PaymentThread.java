/*
 * Runs one payment off the calling thread: marks the message with billing status 1, validates and
 * saves it under the message's lock, broadcasts its status, sends the delivery intent, then hands
 * it to a BillingStatusPoller whose PurchaseCallback watches for a status other than 1. A failed
 * validation or save ends the run through abort, which sets status 3 and releases
 * processor.timeout.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.Logger;
import com.obbelia.android.BillingStatusPoller;

class PaymentThread extends Thread {

    final Message payment;
    final SmsMessageProcessor processor;

//========================================================================

    PaymentThread(SmsMessageProcessor processor, Message payment) {
        this.processor = processor;
        this.payment = payment;
    }

//========================================================================

    @Override
    public void run() {
        try {
            Logger.debug("confirmation pattern:" + payment.getConfirmPattern());
            Logger.debug("failed pattern:" + payment.getFailedPattern());

            payment.setBillingStatus(1);

            // compute and validate the outbox message
            synchronized(payment) {
                // Validation and save hold the payment's lock, the same lock PurchaseCallback
                // takes, so a status report cannot be read in the middle of this update.
                if (!payment.isValid()) {
                    abort(false, "message does not validate");
                    return;
                } else if (!payment.save(processor.database)) {
                    abort(false, "message does not compute");
                    return;
                }
            }

            // set the context for the payment
            payment.broadcastStatus(processor.context);

            processor.sendDeliveryIntent(payment);

            // check the payment status in the background
            BillingStatusPoller statusChecker =
                new BillingStatusPoller(processor.context, processor.database);
            statusChecker.markFinal();
            statusChecker.poll(payment, new PurchaseCallback(this));
        } catch (Exception e) {
            // Interrupts are not logged, but every exception, interrupts included, still reports
            // the payment to processor.listener when one is set.
            if (!(e instanceof InterruptedException)) {
                Logger.logException(e);
            }
            if (processor.listener != null) {
                processor.listener.onPayment(payment);
            }
        }
    }

//========================================================================

    private void abort(boolean save, String reason) {
        Logger.warn(reason);
        synchronized(payment) {
            payment.setBillingStatus(3);
            if (save) {
                payment.save(processor.database);
            }
            processor.timeout.release();
        }
    }
}
