package com.obbelia.android.lib.model;

import com.obbelia.android.DebugLog;
import com.obbelia.android.StatusEvent;

class CancelRunnable implements Runnable {

	final ActionContext service;
	final Payment payment;
	final DirectBillingProcessor processor;

	CancelRunnable(DirectBillingProcessor processor, ActionContext service,
			Payment payment) {
		this.processor = processor;
		this.service = service;
		this.payment = payment;
	}

	@Override
	public void run() {
		// cancelled is re-checked when the thread runs. A StatusEvent from the cancel action is
		// only logged.
		if (processor.cancelled) {
			DebugLog.debug("Trying to perform cancel action.");
			Action action = this.service.getCancelAction();
			try {
				action.execute(this.service, payment, null, processor.listener);
			} catch (StatusEvent e) {
				DebugLog.debug("Error while performing cancel action", e);
			}
		}
	}
}
