/*
 * Broadcast receiver that turns SMS_RECEIVED broadcasts into SmsMessage objects and passes each
 * one with a non-empty body to the listener. Messages that arrive before a listener is set are
 * queued, and setListener replays them in arrival order. Any other action is logged and ignored,
 * and exceptions while decoding are logged instead of thrown.
 */
package com.obbelia.android.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.obbelia.android.Logger;

import java.util.LinkedList;
import java.util.Queue;

public class SmsReceiver extends BroadcastReceiver
{

    private SmsListener listener = null;
    private Queue<SmsMessage> pendingMessages = new LinkedList<SmsMessage>();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()))
        {
            Logger.warn("SmsBroadcastReceiver.onReceive : invalid broadcast "
                    + intent.getAction());
            return;
        }
        try
        {
            // Each PDU is one part of a possibly multi-part message, and each part is decoded and
            // passed on separately.
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            for (Object pdu : pdus)
            {
                SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
                if (!TextUtils.isEmpty(message.getMessageBody()))
                {
                    if (listener != null)
                    {
                        if (listener.onSmsReceived(message))
                        {
                            // Passes the count of all PDUs in the broadcast, not just the ones the
                            // listener accepted.
                            onMessagesReceived(pdus.length);
                        }
                    }
                    else
                    {
                        pendingMessages.add(message);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Logger.logException(e);
        }
    }

    private void onMessagesReceived(int length)
    {

    }

    public void setListener(SmsListener listener)
    {
        this.listener = listener;
        if (listener != null)
        {
            while (!pendingMessages.isEmpty())
            {
                // The results of replayed messages are ignored. The queue is fully drained before
                // setListener returns, and a null listener leaves the queue untouched.
                SmsMessage message = pendingMessages.poll();
                listener.onSmsReceived(message);
            }
        }
    }
}
