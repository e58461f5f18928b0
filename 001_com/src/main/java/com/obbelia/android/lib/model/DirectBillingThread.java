/*
 * Runs the direct-billing action chain for one payment. Each pass saves the payment at status 0
 * and polls the next DCB action from the service. It tracks the action, adds device mcc and mnc to
 * a "start" action and shared params to HTTP actions, then either executes the action or, for a
 * TriggerAction, parks it for SmsTriggerHandler. When the queue empties with triggers pending, the
 * thread waits on processor.lock until an SMS queues reactions. At the end, a cancelled run past
 * "confirm" is reported through the cancel action, and the timeout is always released.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.Action;
import com.obbelia.android.ActionParam;
import com.obbelia.android.Tracker;
import com.obbelia.android.Logger;
import com.obbelia.android.DcbDialogAction;
import com.obbelia.android.MccMnc;
import com.obbelia.android.DeviceUtils;
import com.obbelia.android.ProcessingAction;
import com.obbelia.android.PaymentException;
import com.obbelia.android.TriggerAction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class DirectBillingThread extends Thread {

	final Message payment;
	final DirectBillingProcessor processor;

	DirectBillingThread(DirectBillingProcessor processor, Message payment) {
		super();
		this.processor = processor;
		this.payment = payment;
	}

	@Override
	public void run() {
		boolean confirm = false;

		// The loop continues only while actions remain queued, so an empty queue after the wait
		// below ends the run.
		while (!isInterrupted() && !processor.cancelled
				&& processor.service != null
				&& processor.service.getDcbActionCount() > 0) {
			synchronized (payment) {
				// The status is reset to 0 and saved on every pass, before the action runs.
				payment.setBillingStatus(0);
				payment.save(processor.database);
			}

			Action action = processor.service.pollDcbAction();
			Map event = new HashMap();
			event.put("name", action.getName());
			event.put("type", action.getClass().getName());
			Tracker.trackEvent("DCB action", event);

			Logger.debug("Acting upon " + action.getName());

			if (processor.context != null
					&& action.getName().equalsIgnoreCase("start")) {
				MccMnc mccmnc = DeviceUtils.getMccMnc(processor.context);
				action.addParam(new ActionParam("mcc", Integer
						.toString(mccmnc.mcc), true, null));
				action.addParam(new ActionParam("mnc", Integer
						.toString(mccmnc.mnc), true, null));
			}

			if (action instanceof HttpRequestAction) {
				// currentAction is set only for HTTP actions; other action types leave the
				// previous value in place.
				processor.currentAction = (HttpRequestAction) action;
				HttpRequestAction httpAction = (HttpRequestAction) action;
				// Only keys the action already declares are filled from params. For example, if
				// params holds "pin" and "x" but the action declares only "pin", only "pin" is
				// added. Iterating under the map's own lock is what a synchronized map's iterator
				// requires.
				Set keys = processor.params.keySet();
				synchronized (processor.params) {
					for (Iterator it = keys.iterator(); it.hasNext();) {
						String key = (String) it.next();
						if (httpAction.getParam(key) != null)
							httpAction.addParam(new ActionParam(key,
									(String) processor.params.get(key), true, null));
					}
				}
			}

			try {
				// Once a "confirm" action is reached, a later PaymentException marks the run cancelled,
				// which triggers the cancel action after the loop.
				if ("confirm".equalsIgnoreCase(action.getName())) {
					Logger.debug("Performing confirm action.");
					confirm = true;
				}
				// A trigger is parked only while an SmsReceiver is registered; otherwise it falls
				// through to the branches below and is executed directly.
				if (action instanceof TriggerAction
						&& processor.smsReceiver != null) {
					Logger.debug("Waiting for trigger["
							+ action.getName()
							+ "]"
							+ "["
							+ ((TriggerAction) action).getPattern() + "]");

					processor.pendingTriggers.add(action);
					processor.smsReceiver.setListener(processor.smsHandler);
				} else if (action instanceof ProcessingAction
						|| action instanceof DcbDialogAction) {
					// Processing and dialog actions run between timeout pause and resume.
					processor.timeout.pause();
					action.execute(processor.service, payment,
							processor.listener);
					processor.timeout.resume();
				} else {
					action.execute(processor.service, payment,
							processor.listener);
				}
			} catch (PaymentException e) {
				Logger.debug("Error at DirectBillingProcessor");
				// An error before any confirm action ends the run without a cancel report.
				if (confirm)
					processor.cancelled = true;
				break;
			}

			// wait for an incoming SMS to release the pending triggers
			if (processor.service != null
					&& processor.service.getDcbActionCount() == 0) {
				// The thread waits only when triggers are pending; with none, the empty queue ends
				// the loop on its next check.
				if (!processor.pendingTriggers.isEmpty())
					synchronized (processor.lock) {
						try {
							// An SMS handled before this point has queued its parts already.
							while (processor.service.getDcbActionCount() == 0)
								processor.lock.wait();
						} catch (InterruptedException e) {
							// The interrupt of a reset ends the loop.
							interrupt();
						}
					}
			}
		}

		synchronized (payment) {
			// Both conditions are needed: a cancel from requestStop before confirm, or an error
			// after confirm that sets cancelled, each decide whether the cancel action runs.
			if (confirm && processor.cancelled) {
				payment.setBillingStatus(0);
				processor.reportPayment(payment, processor.service);
			}
		}
		processor.timeout.release();
	}
}
