/*
 * Runs a credit-card payment's action chain on its own thread. It saves the payment, then executes
 * actions starting from the service's first polled DCB action, following each HttpRequestAction's
 * result. When an action yields no successor, it falls back to the processor's actionQueue. A stop
 * request or a PaymentException ends the run, and the processor's timeout, which payment
 * completion waits on, is released at the end.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.Action;
import com.obbelia.android.Logger;
import com.obbelia.android.PaymentException;
import com.obbelia.android.PredefinedAction;

import java.util.Map;

class CreditCardThread extends Thread {

	final Message payment;
	final Map params;
	final CreditCardProcessor processor;

	CreditCardThread(CreditCardProcessor processor, Message payment, Map params) {
		super();
		this.processor = processor;
		this.payment = payment;
		this.params = params;
	}

	@Override
	public void run() {

		// Saved first, as the other processors do: the row gives the payment its code.
		synchronized (payment) {
			payment.save(processor.database);
		}
		// A missing service or an empty poll leaves action null, so the loop body never runs and
		// the thread goes straight to the closing block.
		Action action = processor.service == null ? null : processor.service.pollDcbAction();
		while (!isInterrupted() && !processor.stopped
				&& processor.service != null && action != null) {
			try {
				Logger.debug("Acting upon " + action.getName());
				if (action instanceof HttpRequestAction) {
					((HttpRequestAction) action).execute(processor.service, payment, params,
							processor.listener);
					// A request that has a title or message is reported to the listener as a
					// status update after it runs.
					if (processor.listener != null
							&& (((HttpRequestAction) action).getTitle() != null || ((HttpRequestAction) action)
									.getMessage() != null))
						processor.listener.onPaymentStatus(
								((HttpRequestAction) action), null,
								0);

					action = ((HttpRequestAction) action).getResult();
				} else if (action instanceof PredefinedAction) {
					// Only predefined actions run between timeout.pause() and resume().
					processor.timeout.pause();
					action.execute(processor.service, payment,
							processor.listener);
					processor.timeout.resume();
					action = null;// it will poll the actionQueue
				} else {
					action.execute(processor.service, payment,
							processor.listener);
					action = null;// it will poll the actionQueue
				}
			} catch (PaymentException e) {
				Logger.debug("Error at CreditCardProcessor");
				if (processor.listener != null)
					processor.listener.onPaymentError(e);
				// Setting stopped here makes the closing block treat the run as stopped, just like
				// an external requestStop.
				processor.requestStop();
				break;
			}

			// The queue is read only when the current action produced no successor; if the queue
			// is also empty, the loop condition ends the run.
			if (action == null && processor.actionQueue.size() > 0)
				action = (Action) processor.actionQueue.poll();
		}

		Logger.warn("Completed");
		synchronized (payment) {
			// A stopped run sets status 0 and calls reportPayment, which does nothing in
			// CreditCardProcessor; with status 0 the save below is then skipped.
			if (processor.stopped) {
				payment.setBillingStatus(0);
				processor.reportPayment(payment, processor.service);
			}
			// The status a card reply gave is kept in the payment's row.
			if (payment.getBillingStatus() != 0) {
				payment.save(processor.database);
			}
		}
		processor.timeout.release();
	}
}
