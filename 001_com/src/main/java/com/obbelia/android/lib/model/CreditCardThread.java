package com.obbelia.android.lib.model;

import com.obbelia.android.DebugLog;
import com.obbelia.android.StatusEvent;
import com.obbelia.android.WaitAction;

import java.util.Map;

class CreditCardThread extends Thread {

	final Payment payment;
	final Map params;
	final CreditCardProcessor processor;

	CreditCardThread(CreditCardProcessor processor, Payment payment, Map data) {
		super();
		this.processor = processor;
		this.payment = payment;
		this.params = data;
	}

	@Override
	public void run() {

		// Starts with the service's first action. Each HttpRequestAction supplies its successor
		// through getResult.
		Action action = processor.service.getFirstAction();
		while (!isInterrupted() && !processor.stopped
				&& processor.service != null && action != null) {
			try {
				DebugLog.debug("Acting upon " + action.getName());
				if (action instanceof HttpRequestAction) {
					action.execute(processor.service, payment, params,
							processor.listener);
					// The listener hears only about HTTP actions that carry a title or a message.
					if (processor.listener != null
							&& (((HttpRequestAction) action).getTitle() != null || ((HttpRequestAction) action)
									.getMessage() != null))
						processor.listener.onPaymentStatus(
								((HttpRequestAction) action), null,
								0);

					action = ((HttpRequestAction) action).getResult();
				} else if (action instanceof WaitAction) {
					// Time spent in a WaitAction does not count toward the timeout.
					processor.timeout.pause();
					action.execute(processor.service, payment, params,
							processor.listener);
					processor.timeout.resume();
					action = null;// it will poll the actionQueue
				} else {
					action.execute(processor.service, payment, params,
							processor.listener);
					action = null;// it will poll the actionQueue
				}
			} catch (StatusEvent e) {
				DebugLog.info("Error at CreditCardProcessor", e);
				if (processor.listener != null)
					processor.listener.onError(e);
				processor.requestStop();
				break;
			}

			// If there is no next action and the queue is empty, action stays null and the loop
			// ends.
			if (action == null && processor.actionQueue.size() > 0)
				action = (Action) processor.actionQueue.poll();
		}

		DebugLog.warn("Completed");
		synchronized (payment) {
			// A stopped run, by error or by requestStop, resets the status to 0.
			if (processor.stopped) {
				payment.setStatus(0);
				processor.reportPayment(payment, processor.service);
			}
		}
		// Cancelling the timeout releases PaymentRunnable.
		processor.timeout.cancel();
	}
}
