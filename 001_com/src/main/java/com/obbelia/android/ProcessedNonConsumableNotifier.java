package com.obbelia.android;

import com.obbelia.android.lib.model.Payment;

class ProcessedNonConsumableNotifier implements Runnable {
	final Payment payment;
	final ObbeliaService service;

	ProcessedNonConsumableNotifier(ObbeliaService service, Payment payment) {
		this.service = service;
		this.payment = payment;
	}

	@Override
	public void run() {
		// With no listener, the payment is dropped after logging.
		if (service.listener != null)
			service.listener.onPaymentProcessed(payment);
		else
			DebugLog.error("isProcessedNonConsumablePayment() - listener null, can't pass message");
	}
}
