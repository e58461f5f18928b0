/*
 * Runs the service's cancel action on its own thread, and only while the owner is still marked
 * cancelled. A PaymentException from the action is dropped, so nothing reports its outcome.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.Action;
import com.obbelia.android.PaymentException;

final class CancelActionRunnable implements Runnable {
	private ServiceConfig service;
	private Message payment;
	private SmsDcbService owner;
	
	CancelActionRunnable(SmsDcbService owner, ServiceConfig service, Message payment) {
		this.owner = owner;
		this.service = service;
		this.payment = payment;
	}
	
	@Override
	public final void run() {
		if (owner.cancelled) {
			Action cancelAction = service.getCancelAction();
			try {
				cancelAction.execute(service, payment, owner.listener);
			} catch (PaymentException e) {
				// ignored
			}
		}
	}
}
