package com.obbelia.android.lib.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import com.obbelia.android.Action;

public class CreditCardProcessor extends BasePaymentProcessor {

	/**
	 * Filled by queueAction. CreditCardThread polls it whenever it has no next action.
	 */
	LinkedList actionQueue = new LinkedList();
	volatile boolean stopped;
	/**
	 * Holds the messages from handleStatus. A repeated key overwrites the earlier message.
	 */
	private Map params = Collections.synchronizedMap(new HashMap());

	public CreditCardProcessor() {
		super();
	}

	@Override
	protected void onStarted() {

	}

	@Override
	protected void onStopped() {

	}

	@Override
	public void onPaymentStatus(String key, String message) {
		params.put(key, message);
	}

	@Override
	public void queueAction(Action action) {
		actionQueue.add(action);
	}

	@Override
	public void onPaymentLoaded(Message payment) {
		// super.send runs first so CreditCardThread pauses and cancels this payment's timeout.
		super.onPaymentLoaded(payment);
		// A stop of an earlier payment does not stop this one.
		stopped = false;
		confirmThread = new CreditCardThread(this, payment, params);
		confirmThread.start();
	}

	public void requestStop() {
		this.stopped = true;
	}

	final void reportPayment(Message payment, ServiceConfig serviceContext) {
	}
}
