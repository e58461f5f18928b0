/*
 * Runs one SMS payment on its own thread. It marks the message pending, checks and saves it, sends
 * the payment SMS, then asks the server for the status through a callback that releases the
 * processor's timeout once the status leaves pending. A message that is invalid or cannot be saved
 * is marked failed (3) and releases the timeout at once.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.BillingStatusPoller;
import com.obbelia.android.Logger;

/**
 * Thread which sends the payment SMS and requests the payment status from the server.
 */
final class PurchaseConfirmationThread extends Thread {

	private Message message;
	final SmsPaymentProcessor processor;
	
	PurchaseConfirmationThread(SmsPaymentProcessor processor, Message message) {
		this.processor = processor;
		this.message = message;
	}
	
	@Override
	public final void run() {
		try {
			// Status 1 is pending, and only pending messages are matched against incoming SMS.
			message.setBillingStatus(1);

			synchronized (message) {
				if (!message.isValid()) {
					markFailed();
					return;
				} else if (!message.save(processor.database)) {
					markFailed();
					return;
				}
			}
			message.broadcastStatus(processor.context);
			processor.sendDeliveryIntent(message);
			
			BillingStatusPoller poller = new BillingStatusPoller(processor.context, processor.database);
			poller.markFinal();
			poller.requestStatus(message, new ServerPurchaseCallback(this), false, 18);
		} catch (Exception e) {
			// Any other exception is logged, and the listener is still told about the message, so
			// the developer gets a result either way.
			if (!(e instanceof InterruptedException)) {
				Logger.logException(e);
			}
			if (processor.listener != null) {
				processor.listener.onPayment(message);
			}
		}
	}
	
	/**
	 * Mark the state of the message, as failed.
	 */
	private void markFailed() {
		synchronized (message) {
			message.setBillingStatus(3);
			processor.timeout.release();
		}
	}

}
