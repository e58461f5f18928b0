package com.obbelia.android.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.obbelia.android.Logger;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Receives all incoming Short messages and handles them.
 */
public final class SmsBroadcastReceiver extends BroadcastReceiver {

    /** Used to handle incoming SMS messages. */
    private DcbMessageMatcher handler = null;
    /** SMS messages received while no handler was set. */
    private Queue pendingMessages = new LinkedList<>();

    /**
     * Handles the event of SMS message arriving to the device.
     *
     * @param context Application context.
     * @param intent  Intent representing the reason and parameters for {@link BroadcastReceiver#onReceive(Context, Intent)} being invoked.
     */
    public void onReceive(Context context, Intent intent) {
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            return;
        }
        try {
            Object[] pduArray = (Object[]) intent.getExtras().get("pdus");
            for (Object pdu : pduArray) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                if (!TextUtils.isEmpty(sms.getMessageBody())) {
                    if (handler != null) {
                        handler.matchMessage(sms);
                    } else {
                        pendingMessages.add(sms);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Sets handler for messages that are arriving.
     *
     * @param aHandler {@link DcbMessageMatcher} instance which will handle SMS messages when those will arrive.
     */
    public final void setHandler(DcbMessageMatcher aHandler) {
        handler = aHandler;
        if (handler != null) {
            // If handler is set, process pending messages
            while (!pendingMessages.isEmpty()) {
                handler.matchMessage((SmsMessage) pendingMessages.poll());
            }
        }
    }

}
