/*
 * Matches each incoming SMS against the SMS processor's pending payments. For each pending (status
 * 1) payment, a body with the payment code or confirm pattern marks it successful (2). A body with
 * the opt-in pattern is handed to the payment. A body with the secondary code or failed pattern
 * marks it failed (3) and locks the offline cache. Success and failure remove the payment from the
 * shared list and release the timeout; every change is saved on a separate thread.
 */
package com.obbelia.android.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.obbelia.android.Logger;
import com.obbelia.android.Tracker;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives the SMS messages and handles them appropriately.
 */
final class SmsReceivedReceiver extends BroadcastReceiver {
	
	private SmsPaymentProcessor processor;
	
	SmsReceivedReceiver(SmsPaymentProcessor processor) {
		super();
		this.processor = processor;
	}
	
	public final void onReceive(Context context, Intent intent) {
		try {
			List messages;
			// The shared list is copied under its lock, so the loops below can remove entries from
			// it without a ConcurrentModificationException.
			synchronized (BasePaymentProcessor.pendingMessages) {
				messages = new LinkedList();
				messages.addAll(BasePaymentProcessor.pendingMessages);
			}
			Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			for (Object pdu : pdus) {
				SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
				if (!TextUtils.isEmpty(sms.getMessageBody())) {
					for (Object pending : messages) {
						Message message = (Message) pending;
						// The copy holds the same objects, so a payment already set to 2 or 3 by
						// an earlier PDU of this broadcast is skipped.
						if (message.getBillingStatus() == 1) {
							String messageBody = sms.getMessageBody();
							if (SmsPaymentProcessor.matchesConfirmation(messageBody, message)) {
								HashMap<String, String> params = new HashMap<String, String>();

								params.put("service id", message.getServiceId());
								Tracker.trackEvent("purchase sms received", params);

								synchronized (message) {
									// success
									message.setBillingStatus(2);
								}
								// Saving runs on its own thread and locks the message, as the
								// status change above does.
								new PaymentSaveThread(message, processor.database).start();
								processor.timeout.release();
								
								synchronized (BasePaymentProcessor.pendingMessages) {
									BasePaymentProcessor.pendingMessages.remove(message);
								}
							} else if (((message.getOptinStatus() == 1) 
										|| (message.getOptinStatus() == 3)) && 
										!TextUtils.isEmpty(message.getOptinMtPattern()) &&
										(messageBody.contains(message.getOptinMtPattern()))) {
								synchronized (message) {
									message.handleMoMessage(messageBody);
								}
								new PaymentSaveThread(message, processor.database).start();
							} else if (SmsPaymentProcessor.matchesFailure(messageBody, message)) {
								// failed
								synchronized (message) {
									message.setBillingStatus(3);
								}
								new PaymentSaveThread(message, processor.database).start();

								new OfflineXmlCache(context, message.getServiceId(), message.getAppId()).lockCache();
								
								synchronized (BasePaymentProcessor.pendingMessages) {
									BasePaymentProcessor.pendingMessages.remove(message);
								}
								processor.timeout.release();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Make sure exceptions do not propagate outside.
			Logger.logException(e);
		}
	}
	
}
