/*
 * Passes the server's status poll back to the SMS processor: any status other than pending (1) is
 * tracked and releases the processor's timeout, which ends the wait for this payment.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.BillingStatusCallback;
import com.obbelia.android.Tracker;

/**
 * Receives the payment status from the server.
 */
final class ServerPurchaseCallback implements BillingStatusCallback {

	private PurchaseConfirmationThread thread;
	
	ServerPurchaseCallback(PurchaseConfirmationThread thread) {
		this.thread = thread;
	}
	
	@Override
	public final void onBillingStatus(Message message) {
		synchronized (message) {
			if (message.getBillingStatus() != 1) {
				Tracker.trackEvent("purchase info from server");
				thread.processor.timeout.release();
			}
		}
	}
	
}
