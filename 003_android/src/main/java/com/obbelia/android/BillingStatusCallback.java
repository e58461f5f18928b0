package com.obbelia.android;

import com.obbelia.android.lib.model.Message;

/**
 * Notified with the message after its billing status was polled without error.
 */
public interface BillingStatusCallback {
	/**
	 * onBillingStatus
	 * 
	 * @param message The message whose status was polled
	 */
	void onBillingStatus(Message message);
}
