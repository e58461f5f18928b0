package com.obbelia.android;

import com.obbelia.android.lib.model.HttpRequestAction;
import com.obbelia.android.lib.model.Message;

/**
 * Hands a card step's reply (its title and message) to the listener on the main thread.
 */
final class PaymentStatusNotifier implements Runnable {
    private ObbeliaService service;
    private HttpRequestAction action;
    private Message payment;
    private int httpCode;

    PaymentStatusNotifier(ObbeliaService service, HttpRequestAction action, Message payment, int httpCode) {
        this.service = service;
        this.action = action;
        this.payment = payment;
        this.httpCode = httpCode;
    }

    @Override
    public final void run() {
        if (service.listener != null) {
            service.listener.onPaymentStatus(action, payment, httpCode);
        }
    }
}
