/*
 * Runnable that passes one stored payment message to the service listener's onPayment, and does
 * nothing if no listener is registered when it runs.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.Message;

final class PaymentCallbackNotifier implements Runnable {
    private ObbeliaService service;
    private Message payment;

    PaymentCallbackNotifier(ObbeliaService obbeliaService, Message payment) {
        this.service = obbeliaService;
        this.payment = payment;
    }

    @Override
    public final void run() {
        if (service.listener != null) {
            service.listener.onPayment(payment);
        }
    }

}
