/*
 * Matches each incoming SMS against the payments still waiting for a reply and moves them on. A
 * confirmation sets billing status 2, an error reply sets 3 and calls lockXml for the service, and
 * an opt-in message is handed to the payment. The list BasePaymentProcessor.pendingMessages is
 * shared with the processor under its own lock. Finished payments are removed from it and
 * processor.timeout is released so a waiting processor can go on. Each change is stored by a
 * PaymentSaveThread.
 */
package com.obbelia.android.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.obbelia.android.Tracker;
import com.obbelia.android.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class SmsReplyReceiver extends BroadcastReceiver {

    /**
     * Supplies the match rules, the database, the running flag and the timeout that this receiver
     * releases.
     */
    final SmsMessageProcessor processor;

//========================================================================

    SmsReplyReceiver(SmsMessageProcessor processor) {
        this.processor = processor;
    }

//========================================================================

    private void acknowledgeParts(int length) {
    }
	
//========================================================================

    public void onReceive(Context context, Intent intent) {
        try {
            // work on a copy of the pending payments
            List<Message> payments = new LinkedList<Message>();
            // Holding the lock only for the copy lets the loop below remove payments from the
            // shared list without iterating over it.
            synchronized(BasePaymentProcessor.pendingMessages) {
                payments.addAll(BasePaymentProcessor.pendingMessages);
            }

            // One broadcast may carry several PDUs, each a raw byte array that becomes one
            // SmsMessage.
            Object[] pdus = (Object[])intent.getExtras().get("pdus");
            for (Object pdu : pdus) {
                final SmsMessage message = SmsMessage.createFromPdu((byte[])pdu);
                if (TextUtils.isEmpty(message.getMessageBody())) { continue; }

                // check if this is the reply SMS
                for (final Message payment : payments) {
                    // Only payments waiting for a reply (status 1) are checked, so once a part
                    // sets 2 or 3, later parts skip that payment even though the copy still holds
                    // it.
                    if (payment.getBillingStatus() != 1) {
                        continue;
                    }

                    final String messageBody = message.getMessageBody();
                    if (processor.matchesConfirmation(messageBody, payment)) {
                        Logger.debug("Confirmation received via SMS, payment completed");
                        // The purchase event is tracked only while the processor is not running.
                        if (!processor.running) {
                            HashMap<String, Object> params =
                                new HashMap<String, Object>();
                            params.put("service id", payment.getServiceId());
                            Tracker.trackEvent("purchase sms received", params);
                        }

                        acknowledgeParts(pdus.length);
                        synchronized (payment) {
                            payment.setBillingStatus(2);
                        }
                        new PaymentSaveThread(payment, processor.database).start();

                        // Releasing after the status is set lets the waiting processor find the
                        // payment already at 2.
                        processor.timeout.release();
                        synchronized (BasePaymentProcessor.pendingMessages) {
                            BasePaymentProcessor.pendingMessages.remove(payment);
                        }
                    } else if ((payment.getOptinStatus() != 1 && payment.getOptinStatus() != 3) ||
                               TextUtils.isEmpty(payment.getOptinMtPattern()) ||
                               !messageBody.contains(payment.getOptinMtPattern())) {
                        // neither confirmation nor optin, check for an error reply
                        if (SmsMessageProcessor.matchesError(messageBody, payment)) {
                            acknowledgeParts(pdus.length);
                            Logger.debug("Error confrmation SMS received - probably old XML?");
                            synchronized(payment) {
                                payment.setBillingStatus(3);
                            }
                            new PaymentSaveThread(payment, processor.database).start();
                            new OfflineXmlLoader(context, payment.getServiceId(), payment.getAppId()).lockXml();
                            synchronized(BasePaymentProcessor.pendingMessages) {
                                BasePaymentProcessor.pendingMessages.remove(payment);
                            }

                            processor.timeout.release();
                        }
                    } else {
                        // Reached only when the opt-in status is 1 or 3 and the body contains a
                        // non-empty opt-in pattern. The payment stays pending and the timeout is
                        // not released, so it goes on waiting for its confirmation.
                        acknowledgeParts(pdus.length);
                        Logger.debug("Optin message received, sending response");

                        if (payment.getOptinStatus() == 3) {
                            Logger.debug("(PS: Optin message was optional)");
                        }

                        synchronized (payment) {
                            payment.handleMoMessage(messageBody);
                        }
                        new PaymentSaveThread(payment, processor.database).start();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as one from a broadcast without extras, is logged and dropped,
            // so onReceive never throws.
            Logger.logException(e);
        }
    }
}
