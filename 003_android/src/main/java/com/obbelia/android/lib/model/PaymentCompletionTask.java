/*
 * Settles a payment's final status and hands the payment to the processor's listener. Unless the
 * status is already 2 or 3, it blocks on the processor's timeout until that is released. An opt-in
 * payment still at status 1, on a non-DCB service with payment broadcast off, is forced to status
 * 3. The payment is then removed from the shared pending list, tracked and reported.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.Obbelia;
import com.obbelia.android.Logger;

final class PaymentCompletionTask implements Runnable {

	private BasePaymentProcessor processor;
	private Message payment;

	PaymentCompletionTask(BasePaymentProcessor processor, Message payment) {
		this.processor = processor;
		this.payment = payment;
	}
	
	@Override
	public final void run() {
		boolean reported = false;
		try {
			boolean billed = payment.getBillingStatus() == 2;
			boolean failed = payment.getBillingStatus() == 3;
			if (!(billed || failed)) {
				try {
					processor.timeout.await();
				} catch (Exception e) {
					//ignore
				}
			}
			
			if (payment.getOptinStatus() == 1) {
				if (payment.getBillingStatus() == 1) {
					if (!Obbelia.isPaymentBroadcastEnabled(processor.context) && processor.service.getBillingType() == 0) {
						Logger.warn("Double optin message was not sent, payment status overridden to MESSAGE_STATUS_FAILED");
						payment.setBillingStatus(3);
					}
				}
			}
			
			synchronized (BasePaymentProcessor.pendingMessages) {
				BasePaymentProcessor.pendingMessages.remove(payment);
			}
			
			BasePaymentProcessor.trackPurchaseStatus(payment, processor.service);
			
			if (processor.listener != null) {
				// Set before the call, so that an exception thrown by onPayment itself does not
				// make the catch block report the payment a second time.
				reported = true;
				processor.listener.onPayment(payment);
			}

		} catch (Exception e) {
			// On failure the listener still gets the payment, at whatever status it had reached,
			// unless it already had it.
			if (processor.listener != null && !reported) {
				processor.listener.onPayment(payment);
			}
			
			if (!(e instanceof InterruptedException)) {
				Logger.logException(e);
			}
		}
	}
	
}
