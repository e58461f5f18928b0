/*
 * Scans incoming SMS broadcasts for text that settles pending payments. onReceive ignores any
 * action other than SMS received, and stops early while the payment broadcast setting is off or no
 * payment is pending. Otherwise it reads parallel id and pattern lists from a PendingPayments
 * store and checks each message body against every pending slot. Matches are marked as errors or
 * confirmations, opt-in texts are recorded, and the store is saved once at the end if anything was
 * marked or an exception occurred.
 */
package com.obbelia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.obbelia.android.lib.model.PendingPayments;

public class BillingSMSReceiver
extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the system SMS-received action carries the "pdus" extra read below, so any other
        // intent is logged and dropped.
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            Logger.warn("com.obbelia.android.BillingSMSReceiver.onReceive(Context, Intent) can be called only with \"android.provider.Telephony.SMS_RECEIVED\" intent. Pleas check your manifest file.");
            return;
        }
        // Reads the same preference flag that Obbelia.enablePaymentBroadcast sets; it defaults to
        // false, so nothing is scanned until it is enabled.
        if (!Obbelia.isPaymentBroadcastEnabled(context)) {
            Logger.warn("Broadcast is disabled, there is no sense, to countinue.");
            return;
        }
        boolean needSave = false;
        PendingPayments pendingPayments = new PendingPayments(context);
        if (pendingPayments.getPendingCount() == 0) {
            return;
        }
        int pendingCount = pendingPayments.getPendingCount();
        // The five arrays are read once and indexed in parallel by slot, so each must hold at
        // least pendingCount entries; an empty entry switches off that slot's check.
        String[] confirmList = pendingPayments.getConfirmIds();
        String[] errorList = pendingPayments.getErrorIds();
        String[] optinList = pendingPayments.getOptinIds();
        String[] confirmTextList = pendingPayments.getConfirmPatterns();
        String[] errorTextList = pendingPayments.getFailedPatterns();
        try {
            Object[] messages = (Object[])intent.getExtras().get("pdus");
            for (Object pdu : messages) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[])pdu);
                String text = sms.getMessageBody();
                for (int i = 0; i < pendingCount; ++i) {
                    // Error checks run before confirmation checks. A body matching both an error
                    // entry and a confirm entry marks the slot both ways, and a match on the error
                    // text pattern still marks by the error id.
                    if (!TextUtils.isEmpty(errorList[i])) {
                        if (text.contains(errorList[i])) {
                            pendingPayments.markError(errorList[i]);
                            needSave = true;
                        } else if (!TextUtils.isEmpty(errorTextList[i]) && text.contains(errorTextList[i])) {
                            pendingPayments.markError(errorList[i]);
                            needSave = true;
                        }
                    }
                    if (TextUtils.isEmpty(confirmList[i])) continue;
                    if (text.contains(confirmList[i])) {
                        pendingPayments.markConfirmed(confirmList[i]);
                        needSave = true;
                        continue;
                    }
                    // The confirm text pattern is tried only when the confirm id itself is absent
                    // from the body; either match marks by the confirm id.
                    if (TextUtils.isEmpty(confirmTextList[i]) || !text.contains(confirmTextList[i])) continue;
                    pendingPayments.markConfirmed(confirmList[i]);
                    needSave = true;
                }
                // Opt-in ids are matched against each message apart from the pending slots, and
                // the full body is stored with the matching id.
                for (String s : optinList) {
                    if (TextUtils.isEmpty(s) || !sms.getMessageBody().contains(s)) continue;
                    pendingPayments.addOptin(s, sms.getMessageBody());
                }
            }
        }
        catch (Exception e) {
            Logger.logException(e);
            // pending payments are saved after a failure as well
            needSave = true;
        }
        finally {
            // The finally block runs on both paths, so one save covers every mark made before an
            // exception.
            if (needSave) {
                pendingPayments.savePayments();
            }
        }
    }
}
