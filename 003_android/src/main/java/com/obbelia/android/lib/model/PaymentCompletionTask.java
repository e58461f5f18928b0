package com.obbelia.android.lib.model;

import com.obbelia.android.Obbelia;
import com.obbelia.android.Logger;

/**
 * Finishes one payment: it drops the payment from pendingMessages, completes it and notifies the
 * listener. The listener is notified even when an earlier step throws.
 */
final class PaymentCompletionTask implements Runnable {

	private BasePaymentProcessor service;
	private Message payment;

	PaymentCompletionTask(BasePaymentProcessor service, Message payment) {
		this.service = service;
		this.payment = payment;
	}
	
	@Override
	public final void run() {
		boolean reported = false;
		try {
			boolean wonPayment = payment.getBillingStatus() == 2;
			boolean lostPayment = payment.getBillingStatus() == 3;
			// Statuses 2 and 3 are final; any other status restarts the timeout. A failed reset is
			// ignored so completion still runs.
			if (!(wonPayment || lostPayment)) {
				try {
					service.timeout.await();
				} catch (Exception e) {
					//ignore
				}
			}
			
			// A double opt-in payment still at status 1 is forced to 3 when payment broadcast is
			// disabled and the service is not DCB.
			if (payment.getOptinStatus() == 1) {
				if (payment.getBillingStatus() == 1) {
					if (!Obbelia.isPaymentBroadcastEnabled(service.context) && service.service.getIsDcb() == 0) {
						Logger.warn("Double optin message was not sent, payment status overridden to MESSAGE_STATUS_FAILED");
						payment.setBillingStatus(3);
					}
				}
			}
			
			synchronized (BasePaymentProcessor.pendingMessages) {
				BasePaymentProcessor.pendingMessages.remove(payment);
			}
			
			BasePaymentProcessor.trackPurchaseStatus(payment, service.service);
			
			if (service.listener != null) {
				reported = true;
				service.listener.onPayment(payment);
			}

		} catch (Exception e) {
			// On failure the listener still gets the payment, at whatever status it had reached,
			// unless it already had it.
			if (service.listener != null && !reported) {
				service.listener.onPayment(payment);
			}
			
			if (!(e instanceof InterruptedException)) {
				Logger.logException(e);
			}
		}
	}
	
}
