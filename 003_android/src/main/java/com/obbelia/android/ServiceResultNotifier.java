/*
 * Delivers an error result to the service listener's onPaymentError; when there is no listener, it
 * wakes one thread waiting on the service's messageLock instead.
 */
package com.obbelia.android;

/**
 * Notifies listener on Thread
 * 
 */
final class ServiceResultNotifier implements Runnable {

    private ObbeliaService service;

    private DialogWrapper result;

    ServiceResultNotifier(ObbeliaService service, DialogWrapper result) {
        this.service = service;
        this.result = result;
    }

    @Override
    public final void run() {
        if (service.listener != null) {
            service.listener.onPaymentError(result);
        } else {
            // notify requires the monitor to be held, so the lock is taken around it.
            synchronized (service.messageLock) {
                service.messageLock.notify();
            }
        }
    }
}
