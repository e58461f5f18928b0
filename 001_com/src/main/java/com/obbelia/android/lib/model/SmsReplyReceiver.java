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

class SmsReceiver2 extends BroadcastReceiver {

    final SmsMessageProcessor session;

//========================================================================

    SmsReceiver2(SmsMessageProcessor session) {
        this.session = session;
    }

//========================================================================

    private void acknowledgeParts(int length) {
    }
	
//========================================================================

    public void onReceive(Context context, Intent intent) {
        try {
            // work on a copy of the pending payments
            List<Message> payments = new LinkedList<Message>();
            synchronized(BasePaymentProcessor.pendingMessages) {
                payments.addAll(BasePaymentProcessor.pendingMessages);
            }

            Object[] messages = (Object[])intent.getExtras().get("pdus");
            for (Object msg : messages) {
                final SmsMessage message = SmsMessage.createFromPdu((byte[])msg);
                if (TextUtils.isEmpty(message.getMessageBody())) { continue; }

                // check if this is the reply SMS
                for (final Message payment : payments) {
                    if (payment.getBillingStatus() != 1) {
                        continue;
                    }

                    final String messageBody = message.getMessageBody();
                    if (session.matchesConfirmation(messageBody, payment)) {
                        Logger.debug("Confirmation received via SMS, payment completed");
                        if (!session.running) {
                            HashMap<String, Object> params =
                                new HashMap<String, Object>();
                            params.put("service id", payment.getServiceId());
                            Tracker.trackEvent("purchase sms received", params);
                        }

                        acknowledgeParts(messages.length);
                        synchronized (payment) {
                            payment.setBillingStatus(2);
                        }
                        new PaymentSaveThread(payment, session.database).start();

                        session.timeout.release();
                        synchronized (BasePaymentProcessor.pendingMessages) {
                            BasePaymentProcessor.pendingMessages.remove(payment);
                        }
                    } else if ((payment.getOptinStatus() != 1 && payment.getOptinStatus() != 3) ||
                               TextUtils.isEmpty(payment.getOptinMtPattern()) ||
                               !messageBody.contains(payment.getOptinMtPattern())) {
                        // neither confirmation nor optin, check for an error reply
                        if (SmsMessageProcessor.matchesError(messageBody, payment)) {
                            acknowledgeParts(messages.length);
                            Logger.debug("Error confrmation SMS received - probably old XML?");
                            synchronized(payment) {
                                payment.setBillingStatus(3);
                            }
                            new PaymentSaveThread(payment, session.database).start();
                            new OfflineXmlLoader(context, payment.getServiceId(), payment.getAppId()).lockXml();
                            synchronized(BasePaymentProcessor.pendingMessages) {
                                BasePaymentProcessor.pendingMessages.remove(payment);
                            }

                            session.timeout.release();
                        }
                    } else {
                        acknowledgeParts(messages.length);
                        Logger.debug("Optin message received, sending response");

                        if (payment.getOptinStatus() == 3) {
                            Logger.debug("(PS: Optin message was optional)");
                        }

                        synchronized (payment) {
                            payment.handleMoMessage(messageBody);
                        }
                        new PaymentSaveThread(payment, session.database).start();
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
