/*
 * Passes an input request to the service's listener as a payment error. With no listener, it logs
 * and wakes one thread waiting on service.messageLock.
 */
package com.obbelia.android;

class InputRequiredNotifier implements Runnable {
	final DialogWrapper inputRequest;
	final ObbeliaService service;

	InputRequiredNotifier(ObbeliaService service, DialogWrapper inputRequest) {
		this.service = service;
		this.inputRequest = inputRequest;
	}

	@Override
	public void run() {
		if (service.listener != null)
			service.listener.onPaymentError(inputRequest);
		else {
			Logger.error("onInputRequired() - listener null, can't pass message");
			synchronized (service.messageLock) {
				service.messageLock.notify();
			}
		}
	}
}
