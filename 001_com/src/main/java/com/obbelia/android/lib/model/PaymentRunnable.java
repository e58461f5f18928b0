/*
 * Completes a payment after its billing thread finishes. It waits on the processor's timeout
 * unless the status is already ok (2) or failed (3), applies the opt-in rule, and removes the
 * payment from the shared pendingMessages. It then tracks the purchase status and hands the
 * payment to the listener. The reported flag keeps the listener from being called twice when a
 * step after that call throws.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.Logger;
import com.obbelia.android.Obbelia;

class PaymentRunnable implements Runnable {

	final Message payment;
	final BasePaymentProcessor processor;

	PaymentRunnable(BasePaymentProcessor processor, Message payment) {
		this.processor = processor;
		this.payment = payment;
	}

	@Override
	public void run() {
		boolean reported = false;
		try {
			// status 2 is ok, 3 is failed
			boolean statusIsOKorFailed = payment.getBillingStatus() == 2
					|| payment.getBillingStatus() == 3 ? true
					: false;
			if (!statusIsOKorFailed) {
				try {
					// Any exception from await, including an interrupt, is only logged, and
					// completion goes on with whatever status the payment holds.
					processor.timeout.await();
				} catch (Exception e) {
					Logger.debug("Waiting thread was interrupted.");
				}
			}

			// With opt-in status 1 and billing status 1, the payment is forced to failed (3) only
			// when payment broadcast is disabled and the service's billing type is 0; any other
			// combination keeps its status.
			if (payment.getOptinStatus() == 1
					&& payment.getBillingStatus() == 1) {
				if (!Obbelia.isPaymentBroadcastEnabled(processor.context)
						&& processor.service.getBillingType() == 0) {
					Logger
							.warn("Double optin message was not sent, payment status overridden to MESSAGE_STATUS_FAILED");
					payment.setBillingStatus(3);
				}
			} else if (payment.getOptinStatus() == 3) {
				Logger
						.debug("Double optin message was optional, and there was no opt-in message sent");
			}

			synchronized (BasePaymentProcessor.pendingMessages) {
				BasePaymentProcessor.pendingMessages.remove(payment);
			}
			BasePaymentProcessor.trackPurchaseStatus(payment, processor.service);
			if (processor.listener != null) {
				reported = true;
				processor.listener.onPayment(payment);
			}
			Logger.debug("Payment completed with billingstatus: "
					+ payment.getBillingStatus());
			Logger.debug("Time taken: "
					+ (System.currentTimeMillis() - payment.getCreatedAt())
					+ "ms");
		} catch (Exception e) {
			// The listener is called here only when the try block threw before reaching its own
			// call.
			if (processor.listener != null && !reported) {
				processor.listener.onPayment(payment);
			}
			if (!(e instanceof InterruptedException)) {
				Logger.logException(e);
			}
		}
	}
}
