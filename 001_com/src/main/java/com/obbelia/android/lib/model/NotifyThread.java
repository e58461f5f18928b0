package com.obbelia.android.lib.model;

import com.obbelia.android.DebugLog;
import com.obbelia.android.StatusEvent;

/**
 * Sends the notify request on its own thread. A StatusEvent is only logged and leaves the payment
 * unchanged.
 */
class NotifyThread extends Thread {

	final CmccPaymentProcessor processor;
	final HttpRequestAction action;
	final Payment payment;

	NotifyThread(CmccPaymentProcessor processor, HttpRequestAction action,
			Payment payment) {
		super();
		this.processor = processor;
		this.action = action;
		this.payment = payment;
	}

	@Override
	public void run() {
		try {
			action.execute(processor.service, payment, null, processor.listener);
		} catch (StatusEvent e) {
			DebugLog.info("Unknown exception: ", e);
		}
	}
}
