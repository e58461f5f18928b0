/*
 * When run, passes the payment exception to the service listener's onPaymentError. With no
 * listener, the event is dropped without logging.
 */
package com.obbelia.android;

class StatusEventNotifier implements Runnable {
	final PaymentException statusEvent;
	final ObbeliaService service;

	StatusEventNotifier(ObbeliaService service, PaymentException statusEvent) {
		this.service = service;
		this.statusEvent = statusEvent;
	}

	@Override
	public void run() {
		if (service.listener != null)
			service.listener.onPaymentError(statusEvent);
	}
}
