package com.obbelia.android.lib.model;

import com.obbelia.android.Logger;
import com.obbelia.android.PaymentException;

/**
 * Sends the notify request on its own thread. A PaymentException is only logged and leaves the payment
 * unchanged.
 */
class NotifyThread extends Thread {

	final CmccPaymentProcessor processor;
	final HttpRequestAction action;
	final Message payment;

	NotifyThread(CmccPaymentProcessor processor, HttpRequestAction action,
			Message payment) {
		super();
		this.processor = processor;
		this.action = action;
		this.payment = payment;
	}

	@Override
	public void run() {
		try {
			action.execute(processor.service, payment, null, processor.listener);
		} catch (PaymentException e) {
			Logger.debug("Unknown exception: ");
		}
	}
}
