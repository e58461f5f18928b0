/*
 * When run, delivers a processed non-consumable payment to the service listener's onPayment. If no
 * listener is set, the payment is only logged as undeliverable.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.Message;

class NonConsumableProcessedNotifier implements Runnable {
	final Message payment;
	final ObbeliaService service;

	NonConsumableProcessedNotifier(ObbeliaService service, Message payment) {
		this.service = service;
		this.payment = payment;
	}

	@Override
	public void run() {
		if (service.listener != null)
			service.listener.onPayment(payment);
		else
			Logger.error("isProcessedNonConsumablePayment() - listener null, can't pass message");
	}
}
