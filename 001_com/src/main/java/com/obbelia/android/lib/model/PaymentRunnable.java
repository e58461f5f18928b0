package com.obbelia.android.lib.model;

import com.obbelia.android.ErrorLog;
import com.obbelia.android.DebugLog;
import com.obbelia.android.Obbelia;

/**
 * Runs on paymentThread. It waits for the billing outcome, applies the opt-in rules, then reports
 * the payment once.
 */
class PaymentRunnable implements Runnable {

	final Payment payment;
	final BasePaymentProcessor processor;

	PaymentRunnable(BasePaymentProcessor processor, Payment payment) {
		this.processor = processor;
		this.payment = payment;
	}

	@Override
	public void run() {
		try {
			// status 2 is ok, 3 is failed
			boolean statusIsOKorFailed = payment.getStatus() == 2
					|| payment.getStatus() == 3 ? true
					: false;
			// Payments already at a final status skip the wait. Otherwise the wait ends on expiry,
			// on cancel, or on interrupt.
			if (!statusIsOKorFailed) {
				try {
					processor.timeout.await();
				} catch (Exception e) {
					DebugLog.debug("Waiting thread was interrupted.", e);
				}
			}

			// Opt-in 1 still pending after the wait becomes failed if payment broadcast is off and
			// billing type is 0.
			if (payment.getOptIn() == 1
					&& payment.getStatus() == 1) {
				if (!Obbelia.isPaymentBroadcastEnabled(processor.context)
						&& processor.service.getBillingType() == 0) {
					ErrorLog
							.warn("Double optin message was not sent, payment status overridden to MESSAGE_STATUS_FAILED");
					payment.setStatus(3);
				}
			} else if (payment.getOptIn() == 3) {
				DebugLog
						.debug("Double optin message was optional, and there was no opt-in message sent");
			}

			// The payment is removed before the listener is called, so the list holds only
			// payments still in progress.
			synchronized (BasePaymentProcessor.pendingPayments) {
				BasePaymentProcessor.pendingPayments.remove(payment);
			}
			BasePaymentProcessor.logPaymentEvent(payment, processor.service);
			if (processor.listener != null) {
				processor.listener.onPayment(payment);
			}
			DebugLog.debug("Payment completed with billingstatus: "
					+ payment.getStatus());
			DebugLog.debug("Time taken: "
					+ (System.currentTimeMillis() - payment.getStartTime())
					+ "ms");
		} catch (Exception e) {
			// The listener gets the payment even on an unexpected exception. Interruptions are not
			// logged as errors.
			if (processor.listener != null) {
				processor.listener.onPayment(payment);
			}
			if (!(e instanceof InterruptedException)) {
				ErrorLog.logException(e);
			}
		}
	}
}
