/*
 * Drives direct carrier billing. Loading a payment starts a DirectBillingThread; onStarted and
 * onStopped register and unregister an SmsReceiver on the application context, and
 * SmsTriggerHandler matches incoming messages against pendingTriggers. The thread and the handler
 * share lock, pendingTriggers, cancelled and params. requestStop sets cancelled, and reportPayment
 * runs the cancel action on a new thread.
 */
package com.obbelia.android.lib.model;

import android.content.IntentFilter;

import com.obbelia.android.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DirectBillingProcessor extends BasePaymentProcessor {

	/**
	 * DirectBillingThread waits on this monitor for SMS-triggered actions, and SmsTriggerHandler
	 * notifies it.
	 */
	final Object lock = new Object();
	volatile boolean cancelled;
	List pendingTriggers = new Vector();
	SmsReceiver smsReceiver = null;
	/**
	 * Holds values from onPaymentStatus, which are copied into HTTP actions that already declare a
	 * param with the same key.
	 */
	Map params = Collections.synchronizedMap(new HashMap());

	SmsListener smsHandler = new SmsTriggerHandler(this);

	public DirectBillingProcessor() {
		super();
	}

	@Override
	public void onPaymentLoaded(Message payment) {
		super.onPaymentLoaded(payment);
		confirmThread = new DirectBillingThread(this, payment);
		confirmThread.start();
	}

	@Override
	public void onStopped() {
		Logger.debug("DirectBillingProcessor unRegisterReceiver");
		if (smsReceiver != null) {
			try {
				context.getApplicationContext().unregisterReceiver(smsReceiver);
			} catch (IllegalArgumentException e) {
				Logger.debug("Unexpected exception occurs.");
			}
			smsReceiver = null;
		}
	}

	@Override
	public void onStarted() {
		Logger.debug("DirectBillingProcessor RegisterReceiver");
		// A repeated start keeps the existing receiver instead of registering a second one.
		if (smsReceiver != null) {
			Logger.debug("Receiver is already registered.");
			return;
		}

		smsReceiver = new SmsReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		context.getApplicationContext().registerReceiver(smsReceiver,
				intentFilter);
	}

	@Override
	public void onPaymentStatus(String key, String message) {
		params.put(key, message);
	}

	public void requestStop() {
		cancelled = true;
	}

	final void reportPayment(Message payment, ServiceConfig serviceContext) {
		new Thread(new CancelRunnable(this, serviceContext, payment)).start();
	}
}
