package com.obbelia.android.lib.model;

import android.telephony.SmsMessage;

import com.obbelia.android.ActionParam;
import com.obbelia.android.TriggerAction;
import com.obbelia.android.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Class is used to handle Short messages which are received by device. */
public final class DcbMessageMatcher {
	
    /** Service DCB processor instance. */
	private SmsDcbService processor;

    /**
     * Match against pending billing request patterns and fire the corresponding result actions
     * if a matching message is found.
     *
     * @param message Incoming SMS message.
     * @return true if message is matched to some trigger
     */
    public final boolean matchMessage(SmsMessage message) {
        boolean success = false;
        List actionsToRemove = new ArrayList(processor.pendingTriggers.size());
        for (Object pending : processor.pendingTriggers) {
            TriggerAction trigger = (TriggerAction) pending;
            if (trigger.getType().equalsIgnoreCase("mt")
                    && message.getMessageBody().contains(trigger.getPattern())) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("name", trigger.getName());
                Tracker.trackEvent("DCB event", params);
                for (int k = 0; k < trigger.reactionCount(); k++) {
                    trigger.getReaction(k).addParam(new ActionParam("content", message.getMessageBody(), true));
                    processor.service.addDcbAction(trigger.getReaction(k));

                    synchronized (processor.triggerLock) {
                        processor.triggerLock.notify();
                    }
                }
                success = true;
                actionsToRemove.add(trigger);
            }
        }
        processor.pendingTriggers.removeAll(actionsToRemove);
        return success;
    }

    DcbMessageMatcher(SmsDcbService aProcessor) {
        processor = aProcessor;
    }

}
