/*
 * Applies a fixed payment status to the message: the status string from the action's XML or Bundle
 * is mapped by PaymentResponseParser.toPaymentStatus and passed to message.applyStatusText. Name
 * and status are the only state, and toBundle writes them with TYPE "payment", which
 * MoAction.fromBundle maps back to the Bundle constructor. Parameters are ignored.
 */
package com.obbelia.android;

import android.os.Bundle;

import com.obbelia.android.lib.model.ListCallback;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.ServiceConfig;

public final class PaymentAction implements Action {
	private String name;
	private String status;

	public PaymentAction(Bundle bundle) {
		this(bundle.getString("com.obbelia.android.bundle.NAME"),
				bundle.getString("com.obbelia.android.bundle.STATUS"));
	}

	public PaymentAction(String name, String status) {
		this.name = name;
		this.status = status;
	}

	@Override
	public void execute(ServiceConfig config,
			Message message, ListCallback callback) {
		message.applyStatusText(PaymentResponseParser.toPaymentStatus(status));
	}

	@Override
	public void addParam(ActionParam param) {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.NAME", name);
		bundle.putString("com.obbelia.android.bundle.STATUS", status);
		bundle.putString("com.obbelia.android.bundle.TYPE", "payment");
		return bundle;
	}
}
