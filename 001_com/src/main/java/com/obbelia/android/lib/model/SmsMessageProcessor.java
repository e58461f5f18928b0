package com.obbelia.android.lib.model;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.obbelia.android.Analytics;
import com.obbelia.android.DebugLog;
import com.obbelia.android.SmsSender;

import java.util.Map;

public class SmsMessageProcessor extends BasePaymentProcessor
{
    private BroadcastReceiver smsReceiver = null;
    private BroadcastReceiver deliveryReceiver = null;
    volatile boolean running;

    @Override
    public void send(Payment payment, Map paymentParams)
    {
        super.send(payment, paymentParams);
        DebugLog.debug("SmsMessageProcessor send");
        processorThread = new PaymentThread(this, payment);
        processorThread.start();
    }

    @Override
    public void onStop()
    {
        DebugLog.debug("SmsMessageProcessor unRegisterReceiver");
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
            DebugLog.error("SmsMessageProcessor unRegisterReceiver", e);
        }
        smsReceiver = null;
        deliveryReceiver = null;
    }

    @Override
    public void onStart()
    {
        DebugLog.debug("SmsMessageProcessorProcessor RegisterReceiver");
        if (smsReceiver == null && deliveryReceiver == null)
        {
            smsReceiver = new SmsReceiver2(this);
            IntentFilter rsmFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            rsmFilter.setPriority(999);
            context.getApplicationContext().registerReceiver(smsReceiver, rsmFilter,
                    "android.permission.BROADCAST_SMS", null);
            deliveryReceiver = new SmsSentReceiver(this);
            context.getApplicationContext().registerReceiver(deliveryReceiver,
                    new IntentFilter("com.obbelia.android.intent.MESSAGE_DELIVERY"),
                    "android.permission.SEND_SMS", null);
        }
        else
        {
            DebugLog.error("Repeated call of SmsMessageProcessorProcessor.RegisterReceiver()");
        }
    }

    protected void sendDeliveryIntent(Payment payment)
    {
        String countryCode = Analytics.getCountryCode(context);
        if(countryCode != null && countryCode.length() != 2)
        {
            countryCode = null;
        }
        Intent deliveryIntent =
                new Intent("com.obbelia.android.intent.MESSAGE_DELIVERY");
        deliveryIntent.setPackage(context.getPackageName());
        deliveryIntent.putExtra("com.obbelia.android.extra.MESSAGE_ID", payment.getId());
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        SmsSender.send(payment.getRecipient(), payment.getMessageText(countryCode), sentPI, null);
    }

    @Override
    public void handleStatus(String status, String message)
    {

    }

    static boolean matchesError(String body, Payment payment)
    {
        boolean matches = body.contains(payment.getErrorText());
        if (!TextUtils.isEmpty(payment.getFailedPattern()))
        {
            matches |= body.contains(payment.getFailedPattern());
        }
        return matches;
    }

    final boolean matchesConfirmation(String body, Payment payment)
    {
        boolean matches = body.contains(payment.getConfirmText());
        if (!TextUtils.isEmpty(payment.getConfirmPattern()))
        {
            matches |= body.contains(payment.getConfirmPattern());
        }
        return matches;
    }

}
