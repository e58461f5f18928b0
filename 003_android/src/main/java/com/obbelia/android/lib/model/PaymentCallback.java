/*
 * Hooks for a payment flow: start with a context and database, then receive service, payment and
 * status updates, and reset.
 */
package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.DatabaseManager;

public interface PaymentCallback {
	public void start(Context context, DatabaseManager db);
	public void onServiceLoaded(ServiceConfig service);
	public void setListener(ListCallback listener);
	public void onPaymentLoaded(Message message);
	public void reset();
	public void onPaymentStatus(String key, String value);
}
