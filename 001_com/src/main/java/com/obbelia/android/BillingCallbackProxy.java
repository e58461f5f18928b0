package com.obbelia.android;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Stands in for the carrier SDK's own billing callback, which is only known at run time: its
 * success and failure calls reach the BillingCallback.
 */
final class BillingCallbackProxy implements InvocationHandler {
	private final BillingCallback callback;

	BillingCallbackProxy(BillingCallback callback) {
		this.callback = callback;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if ("onBillingSuccess".equals(method.getName())) {
			callback.onSuccess();
		} else if ("onBillingFail".equals(method.getName())) {
			callback.onFailure();
		}
		return null;
	}
}
