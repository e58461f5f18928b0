package com.obbelia.android.lib.model;

import com.obbelia.android.DebugLog;
import com.obbelia.android.ErrorLog;
import com.obbelia.android.PaymentStatusChecker;

class PaymentThread extends Thread {

    final Payment transaction;
    final SmsMessageProcessor session;

//========================================================================

    PaymentThread(SmsMessageProcessor session, Payment transaction) {
        this.session = session;
        this.transaction = transaction;
    }

//========================================================================

    @Override
    public void run() {
        try {
            DebugLog.info("confirmation pattern:" + transaction.getConfirmationPattern());
            DebugLog.info("failed pattern:" + transaction.getFailedPattern());

            transaction.setStatus(1);

            // compute and validate the outbox message
            synchronized(transaction) {
                if (!transaction.validate()) {
                    abort(false, "message does not validate");
                    return;
                } else if (!transaction.compute(session.database)) {
                    abort(false, "message does not compute");
                    return;
                }
            }

            // set the context for the payment
            transaction.setContext(session.context);

            session.sendDeliveryIntent(transaction);

            // check the payment status in the background
            PaymentStatusChecker statusChecker =
                new PaymentStatusChecker(session.context, session.database);
            statusChecker.setBackground(true);
            statusChecker.check(transaction, new PurchaseCallback(this));
        } catch (Exception e) {
            if (!(e instanceof InterruptedException)) {
                ErrorLog.record(e);
            }
            if (session.listener != null) {
                session.listener.onFailed(transaction);
            }
        }
    }

//========================================================================

    private void abort(boolean compute, String reason) {
        DebugLog.warn(reason);
        synchronized(transaction) {
            transaction.setStatus(3);
            if (compute) {
                transaction.compute(session.database);
            }
            session.callback.onComplete();
        }
    }
}
