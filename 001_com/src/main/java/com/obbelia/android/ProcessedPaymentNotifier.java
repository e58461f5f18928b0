package com.obbelia.android;

import com.obbelia.android.lib.model.Payment;

class ProcessedPaymentNotifier implements Runnable {
	final Payment payment;
	final ObbeliaService service;

	ProcessedPaymentNotifier(ObbeliaService service, Payment payment) {
		this.service = service;
		this.payment = payment;
	}

	@Override
	public void run() {
		// With no listener, the payment is logged and dropped, not queued.
		if (service.listener != null)
			service.listener.onPaymentProcessed(payment);
		else
			DebugLog.error("onPaymentProcessed()- listener null, can't pass message: "
					+ payment.getDescription());
	}
}
