package com.obbelia.android.lib.model;

import com.obbelia.android.Logger;
import com.obbelia.android.BillingStatusPoller;

class PaymentThread extends Thread {

    final Message transaction;
    final SmsMessageProcessor session;

//========================================================================

    PaymentThread(SmsMessageProcessor session, Message transaction) {
        this.session = session;
        this.transaction = transaction;
    }

//========================================================================

    @Override
    public void run() {
        try {
            Logger.debug("confirmation pattern:" + transaction.getConfirmPattern());
            Logger.debug("failed pattern:" + transaction.getFailedPattern());

            transaction.setBillingStatus(1);

            // compute and validate the outbox message
            synchronized(transaction) {
                if (!transaction.isValid()) {
                    abort(false, "message does not validate");
                    return;
                } else if (!transaction.save(session.database)) {
                    abort(false, "message does not compute");
                    return;
                }
            }

            // set the context for the payment
            transaction.broadcastStatus(session.context);

            session.sendDeliveryIntent(transaction);

            // check the payment status in the background
            BillingStatusPoller statusChecker =
                new BillingStatusPoller(session.context, session.database);
            statusChecker.markFinal();
            statusChecker.poll(transaction, new PurchaseCallback(this));
        } catch (Exception e) {
            if (!(e instanceof InterruptedException)) {
                Logger.logException(e);
            }
            if (session.listener != null) {
                session.listener.onPayment(transaction);
            }
        }
    }

//========================================================================

    private void abort(boolean compute, String reason) {
        Logger.warn(reason);
        synchronized(transaction) {
            transaction.setBillingStatus(3);
            if (compute) {
                transaction.save(session.database);
            }
            session.timeout.release();
        }
    }
}
