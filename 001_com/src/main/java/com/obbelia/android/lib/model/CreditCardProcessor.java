package com.obbelia.android.lib.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class CreditCardProcessor extends BasePaymentProcessor {

	/**
	 * Filled by setStatusListener. CreditCardThread polls it whenever it has no next action.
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
	protected void onStart() {

	}

	@Override
	protected void onStop() {

	}

	@Override
	public void handleStatus(String key, String message) {
		params.put(key, message);
	}

	@Override
	public void setStatusListener(Action action) {
		actionQueue.add(action);
	}

	@Override
	public void send(Payment payment, Map data) {
		// super.send runs first so CreditCardThread pauses and cancels this payment's timeout.
		super.send(payment, data);
		processorThread = new CreditCardThread(this, payment, data);
		processorThread.start();
	}

	public void requestStop() {
		this.stopped = true;
	}

	final void reportPayment(Payment payment, ActionContext serviceContext) {
	}
}
