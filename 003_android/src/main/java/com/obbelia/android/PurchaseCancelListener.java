/*
 * On cancel, stops the payment with cancelPayment(true). Only when the activity holds a message
 * does it also track "Purchase canceled" with the message's age, opt-in state and service id.
 */
package com.obbelia.android;

import android.content.DialogInterface;

import com.obbelia.android.lib.model.Message;

import java.util.Hashtable;
import java.util.Map;

final class PurchaseCancelListener implements DialogInterface.OnCancelListener {
	private ObbeliaActivity activity;

	PurchaseCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.cancelPayment(true);

        Message message = activity.message;
        if (message != null) {
            Map<String, String> params = new Hashtable<String, String>();
            // Age in whole seconds since the message was created, using integer division, so
            // 12,345 ms becomes "12".
            params.put("time", String.valueOf((System.currentTimeMillis() - message.getCreatedAt()) / 1000));
            params.put("Double opt-in", Boolean.toString(message.getOptinStatus() != 0));
            params.put("service id", activity.serviceId);
            Tracker.trackEvent("Purchase canceled", params);
        }
	}
}
