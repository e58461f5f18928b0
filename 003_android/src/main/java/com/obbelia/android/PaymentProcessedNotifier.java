/*
 * Runnable that hands a payment message to the service listener's onPayment. The listener is read
 * when the runnable runs, and when none is set the message is not delivered.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.Message;

/**
 * Notifies listener on Thread
 * 
 */
final class PaymentProcessedNotifier implements Runnable {

    private ObbeliaService service;

    private Message payment;

    PaymentProcessedNotifier(ObbeliaService service, Message payment) {
        this.service = service;
        this.payment = payment;
    }

    @Override
    public final void run() {
        if (service.listener != null) {
            service.listener.onPayment(payment);
        } else {
            new StringBuilder("onPaymentProcessed()- listener null, can't pass message: ").append(payment.describe()).toString();
        }
    }

}
