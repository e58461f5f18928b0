package com.obbelia.android.lib.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.obbelia.android.DebugLog;
import com.obbelia.android.ErrorLog;

class SmsSentReceiver extends BroadcastReceiver {

    final SmsMessageProcessor session;

//========================================================================

    SmsSentReceiver(SmsMessageProcessor session) {
        this.session = session;
    }

//========================================================================

    public void onReceive(Context context, Intent intent) {
        long messageId = intent.getLongExtra("com.obbelia.android.extra.MESSAGE_ID", -1);
        if (messageId == -1) {
            // no message id to match against
            return;
        }

        int status = getResultCode();

        switch(status) {
        case Activity.RESULT_OK:
            ErrorLog.record("SMS sent");
            break;
        case SmsManager.RESULT_ERROR_RADIO_OFF:
            ErrorLog.warn("SMS not sent - radio off");
            break;
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            ErrorLog.warn("SMS not sent - generic failure");
            break;
        case SmsManager.RESULT_ERROR_NO_SERVICE:
            ErrorLog.warn("SMS not sent - no service");
            break;
        case SmsManager.RESULT_ERROR_NULL_PDU:
            ErrorLog.warn("SMS not sent - null pdu");
            break;
        }

        if (status != Activity.RESULT_OK) {
            boolean isFailed = false;
            synchronized(BasePaymentProcessor.pendingPayments) {
                for (Payment payment : BasePaymentProcessor.pendingPayments) {
                    if (payment.getMessageId() == messageId) {
                        synchronized (payment) {
                            payment.setStatus(3);
                            if (payment.shouldPersist() &&
                                !payment.compute(session.database)) {
                                ErrorLog.warn("Could not persist failed payment");
                            }
                            isFailed = true;
                        }
                        break;
                    }
                }
            }
            if (isFailed) {
                DebugLog.warn("Aborting payment for message id=" + messageId + " because of SMS send failure ..");
                session.callback.onComplete();
            }
        }
    }
}
