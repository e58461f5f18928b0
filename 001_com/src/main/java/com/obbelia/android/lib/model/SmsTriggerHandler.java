/*
 * Matches each incoming SMS against DirectBillingProcessor's pending triggers. For every "mt"
 * trigger whose pattern occurs in the body, it tracks the event and queues the trigger's reactions
 * on the service with the body as a "content" param. It then wakes the waiting DirectBillingThread
 * through processor.lock and drops the trigger. It returns whether any trigger matched.
 */
package com.obbelia.android.lib.model;

import android.telephony.SmsMessage;

import com.obbelia.android.Action;
import com.obbelia.android.ActionParam;
import com.obbelia.android.Tracker;
import com.obbelia.android.TriggerAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class SmsTriggerHandler implements SmsListener {

	final DirectBillingProcessor processor;

	SmsTriggerHandler(DirectBillingProcessor processor) {
		this.processor = processor;
	}

	@Override
	public boolean onSmsReceived(SmsMessage sms) {
		List matched = new ArrayList(processor.pendingTriggers
				.size());
		boolean result = false;

		for (Iterator i = processor.pendingTriggers
				.iterator(); i.hasNext();) {
			TriggerAction trigger = (TriggerAction) i.next();
			if (trigger.getType().equalsIgnoreCase("mt")) {
				// The match is a plain, case-sensitive substring test: pattern "PIN" matches "Your
				// PIN 1234" but not "your pin".
				if (sms.getMessageBody().indexOf(trigger.getPattern()) != -1) {
					Map event = new HashMap();
					event.put("name", trigger.getName());
					Tracker.trackEvent("DCB event", event);
					for (int j = 0; j < trigger.reactionCount(); j++) {
						trigger
								.getReaction(j)
								.addParam(
										new ActionParam("content", sms
												.getMessageBody(), true, null));
						processor.service.addDcbAction(trigger.getReaction(j));
						synchronized (processor.lock) {
							processor.lock.notify();
						}
					}
					matched.add(trigger);
					result = true;
				}
			}
		}
		// Removing matches after the loop keeps the iterator valid; triggers that did not match
		// stay pending for later messages.
		processor.pendingTriggers.removeAll(matched);
		return result;
	}
}
