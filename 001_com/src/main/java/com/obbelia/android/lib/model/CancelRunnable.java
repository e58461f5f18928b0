/*
 * Runs a service's cancel action for a direct-billing payment and is started on its own thread by
 * DirectBillingProcessor.reportPayment. It acts only while the processor's cancelled flag is set,
 * and hands the action the service, the payment and the processor's listener.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.Action;
import com.obbelia.android.Logger;
import com.obbelia.android.PaymentException;

class CancelRunnable implements Runnable {

	final ServiceConfig service;
	final Message payment;
	final DirectBillingProcessor processor;

	CancelRunnable(DirectBillingProcessor processor, ServiceConfig service,
			Message payment) {
		this.processor = processor;
		this.service = service;
		this.payment = payment;
	}

	@Override
	public void run() {
		// cancelled is re-checked when the thread runs. A PaymentException from the cancel action is
		// only logged.
		if (processor.cancelled) {
			Logger.debug("Trying to perform cancel action.");
			// The cancel action comes from the service config captured at construction, not from
			// processor.service at run time.
			Action action = this.service.getCancelAction();
			try {
				action.execute(this.service, payment, processor.listener);
			} catch (PaymentException e) {
				Logger.debug("Error while performing cancel action");
			}
		}
	}
}
