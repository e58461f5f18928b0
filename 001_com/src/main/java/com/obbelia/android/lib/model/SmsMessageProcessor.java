/*
 * Payment processor that sends a payment as an SMS and watches SMS traffic for its outcome.
 * onStarted registers two receivers on the application context, one for incoming messages and one
 * for the library's own delivery broadcast, and onStopped unregisters them. A second onStarted
 * without an onStopped in between only logs an error. onPaymentLoaded hands the payment to a
 * PaymentThread. sendDeliveryIntent sends the text with a pending intent that carries the
 * payment's row id for the delivery receiver. matchesConfirmation and matchesError test a reply
 * body against the payment's codes and patterns.
 */
package com.obbelia.android.lib.model;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.obbelia.android.Tracker;
import com.obbelia.android.Logger;
import com.obbelia.android.Util;

import java.util.Map;

public class SmsMessageProcessor extends BasePaymentProcessor
{
    private BroadcastReceiver smsReceiver = null;
    private BroadcastReceiver deliveryReceiver = null;
    volatile boolean running;

    @Override
    public void onPaymentLoaded(Message payment)
    {
        super.onPaymentLoaded(payment);
        Logger.debug("SmsMessageProcessor send");
        // The confirmation work runs on its own thread, so onPaymentLoaded returns at once.
        confirmThread = new PaymentThread(this, payment);
        confirmThread.start();
    }

    @Override
    public void onStopped()
    {
        Logger.debug("SmsMessageProcessor unRegisterReceiver");
        // An IllegalArgumentException from a receiver that is not registered is only logged. Both
        // fields are still cleared afterwards, so onStarted can register again.
        try
        {
            if (smsReceiver != null)
            {
                context.getApplicationContext().unregisterReceiver(smsReceiver);
            }

            if (deliveryReceiver != null)
            {
                context.getApplicationContext().unregisterReceiver(deliveryReceiver);
            }
        }
        catch (IllegalArgumentException e)
        {
            Logger.errorWithThrowable("SmsMessageProcessor unRegisterReceiver", e);
        }
        smsReceiver = null;
        deliveryReceiver = null;
    }

    @Override
    public void onStarted()
    {
        Logger.debug("SmsMessageProcessorProcessor RegisterReceiver");
        // Both receivers are checked, so a half-registered state also counts as a repeated call
        // and registers nothing.
        if (smsReceiver == null && deliveryReceiver == null)
        {
            smsReceiver = new SmsReplyReceiver(this);
            IntentFilter rsmFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // High priority places this receiver among the first to get the ordered SMS_RECEIVED
            // broadcast.
            rsmFilter.setPriority(999);
            // Requiring BROADCAST_SMS accepts the broadcast only from senders that hold that
            // permission, normally the system telephony stack.
            context.getApplicationContext().registerReceiver(smsReceiver, rsmFilter,
                    "android.permission.BROADCAST_SMS", null);
            deliveryReceiver = new SmsSentReceiver(this);
            context.getApplicationContext().registerReceiver(deliveryReceiver,
                    new IntentFilter("com.obbelia.android.intent.MESSAGE_DELIVERY"),
                    "android.permission.SEND_SMS", null);
        }
        else
        {
            Logger.error("Repeated call of SmsMessageProcessorProcessor.RegisterReceiver()");
        }
    }

    protected void sendDeliveryIntent(Message payment)
    {
        Intent deliveryIntent =
                new Intent("com.obbelia.android.intent.MESSAGE_DELIVERY");
        // Setting the package delivers the broadcast only to this app's own receiver.
        deliveryIntent.setPackage(context.getPackageName());
        deliveryIntent.putExtra("com.obbelia.android.extra.MESSAGE_ID", payment.getRowId());
        // A pending intent of its own for each payment, so the next payment's id cannot replace this one's.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, (int) payment.getRowId(),
                deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Util.sendSms(payment.getShortcode(), payment.describe(), sentPI);
    }

    @Override
    public void onPaymentStatus(String status, String message)
    {

    }

    /**
     * True when the body contains the payment's secondary code, or its failed pattern when one is
     * set. This is a plain substring test, so a pattern "FAIL" also matches "FAILED".
     */
    static boolean matchesError(String body, Message payment)
    {
        boolean matches = body.contains(payment.generateSecondaryCode());
        if (!TextUtils.isEmpty(payment.getFailedPattern()))
        {
            matches |= body.contains(payment.getFailedPattern());
        }
        return matches;
    }

    /**
     * True when the body contains the payment code, or the confirm pattern when one is set. An
     * empty pattern is skipped, because contains("") would match every body.
     */
    final boolean matchesConfirmation(String body, Message payment)
    {
        boolean matches = body.contains(payment.generatePaymentCode());
        if (!TextUtils.isEmpty(payment.getConfirmPattern()))
        {
            matches |= body.contains(payment.getConfirmPattern());
        }
        return matches;
    }

}
