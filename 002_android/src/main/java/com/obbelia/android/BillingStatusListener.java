package com.obbelia.android;

import com.obbelia.android.lib.model.Payment;

/**
 * Receives the payment after a status poll. Through start2 it is called on the main thread.
 */
public interface BillingStatusListener
{
	public void onBillingStatus(Payment payment);
}
