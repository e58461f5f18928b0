package com.obbelia.android.lib.model;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.obbelia.android.Util;

/**
 * Process messages and returns {@link Message}s to developer.
 */
public final class SmsPaymentProcessor extends BasePaymentProcessor {
	
	/**
	 * Receives all incoming SMS messages and matches them against pending purchase confirmation patterns.
	 */
	private BroadcastReceiver smsReceiver = null;
	/**
	 * Receives the send results of outgoing SMS messages.
	 */
	private BroadcastReceiver deliveryReceiver = null;
	
	
	@Override
	public final void onPaymentLoaded(Message message) {
		super.onPaymentLoaded(message);
		confirmThread = new PurchaseConfirmationThread(this, message);
		confirmThread.start();
	}
	
	@Override
	public final void onStopped() {
		try { 
			if (smsReceiver != null) {
				context.getApplicationContext().unregisterReceiver(smsReceiver);
			}
			if (deliveryReceiver != null) {
				context.getApplicationContext().unregisterReceiver(deliveryReceiver);
			}
		} catch (IllegalArgumentException e) { 
			// Ignore 
		}
		smsReceiver = null;
		deliveryReceiver = null;
	}

	@Override
	public final void onPaymentStatus(String key, String value) {
	}

	@Override
	public final void onStarted() {
		// Check if previous receivers are still registered
		if (smsReceiver == null && deliveryReceiver == null) {
			smsReceiver = new SmsReceivedReceiver(this);
			IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			// This is to allow to receivers to accept the intent sequentially.
			smsFilter.setPriority(999);
			context.getApplicationContext().registerReceiver(smsReceiver, smsFilter);
			deliveryReceiver = new SmsSentReceiver(this);
			IntentFilter deliveryFilter = new IntentFilter("com.obbelia.android.intent.MESSAGE_DELIVERY");
			context.getApplicationContext().registerReceiver(deliveryReceiver, deliveryFilter);
		}
	}
	
	static boolean matchesConfirmation(String messageBody, Message message) {
		boolean hasCode = messageBody.contains(message.generatePaymentCode());
		boolean hasPattern = !TextUtils.isEmpty(message.getConfirmPattern()) && messageBody.contains(message.getConfirmPattern());
		return hasCode || hasPattern;
	}
	
	protected final void sendDeliveryIntent(Message message) {
		Intent deliveryIntent = new Intent("com.obbelia.android.intent.MESSAGE_DELIVERY");
		deliveryIntent.putExtra("com.obbelia.android.extra.MESSAGE_ID", message.getRowId());
		// A pending intent of its own for each payment, so the next payment's id cannot replace this one's.
		PendingIntent intent = PendingIntent.getBroadcast(context, (int) message.getRowId(), deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Util.sendSms(message.getShortcode(), message.describe(), intent);
	}

	static boolean matchesFailure(String messageBody, Message message) {
		boolean hasCode = messageBody.contains(message.generateSecondaryCode());
		boolean hasPattern = !TextUtils.isEmpty(message.getFailedPattern()) && messageBody.contains(message.getFailedPattern());
		return hasCode || hasPattern;
	}
	
}
