/*
 * When run, delivers a processed payment to the service's listener. With no listener, the error
 * log includes payment.describe() so the undelivered payment can still be identified.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.Message;

class ProcessedPaymentNotifier implements Runnable {
	final Message payment;
	final ObbeliaService service;

	ProcessedPaymentNotifier(ObbeliaService service, Message payment) {
		this.service = service;
		this.payment = payment;
	}

	@Override
	public void run() {
		if (service.listener != null)
			service.listener.onPayment(payment);
		else
			Logger.error("onPaymentProcessed()- listener null, can't pass message: "
					+ payment.describe());
	}
}
