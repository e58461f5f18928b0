package com.obbelia.android.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.obbelia.android.Analytics;
import com.obbelia.android.DebugLog;
import com.obbelia.android.ErrorLog;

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
            List<Payment> payments = new LinkedList<Payment>();
            synchronized(BasePaymentProcessor.pendingPayments) {
                payments.addAll(BasePaymentProcessor.pendingPayments);
            }

            Object[] messages = (Object[])intent.getExtras().get("pdus");
            for (Object msg : messages) {
                final SmsMessage message = SmsMessage.createFromPdu((byte[])msg);
                if (TextUtils.isEmpty(message.getMessageBody())) { continue; }

                // check if this is the reply SMS
                for (final Payment payment : payments) {
                    if (payment.getStatus() != 1) {
                        continue;
                    }

                    final String messageBody = message.getMessageBody();
                    if (session.matchesConfirmation(messageBody, payment)) {
                        DebugLog.info("Confirmation received via SMS, payment completed");
                        if (!session.running) {
                            HashMap<String, Object> params =
                                new HashMap<String, Object>();
                            params.put("service id", payment.getServiceId());
                            Analytics.track("purchase sms received", params);
                        }

                        acknowledgeParts(messages.length);
                        synchronized (payment) {
                            payment.setStatus(2);
                        }
                        new ResponseThread(payment, session.database).start();

                        session.callback.onComplete();
                        synchronized (BasePaymentProcessor.pendingPayments) {
                            BasePaymentProcessor.pendingPayments.remove(payment);
                        }
                    } else if ((payment.getOptinType() != 1 && payment.getOptinType() != 3) ||
                               TextUtils.isEmpty(payment.getOptinPattern()) ||
                               !messageBody.contains(payment.getOptinPattern())) {
                        // neither confirmation nor optin, check for an error reply
                        if (SmsMessageProcessor.matchesError(messageBody, payment)) {
                            acknowledgeParts(messages.length);
                            DebugLog.info("Error confrmation SMS received - probably old XML?");
                            synchronized(payment) {
                                payment.setStatus(3);
                            }
                            new ResponseThread(payment, session.database).start();
                            new OfflineXmlLoader(context, payment.getServiceId(), payment.getLanguage()).lockXml();
                            synchronized(BasePaymentProcessor.pendingPayments) {
                                BasePaymentProcessor.pendingPayments.remove(payment);
                            }

                            session.callback.onComplete();
                        }
                    } else {
                        acknowledgeParts(messages.length);
                        DebugLog.info("Optin message received, sending response");

                        if (payment.getOptinType() == 3) {
                            DebugLog.info("(PS: Optin message was optional)");
                        }

                        synchronized (payment) {
                            payment.setReply(messageBody);
                        }
                        new ResponseThread(payment, session.database).start();
                    }
                }
            }
        } catch (Exception e) {
            ErrorLog.record(e);
        }
    }
}
