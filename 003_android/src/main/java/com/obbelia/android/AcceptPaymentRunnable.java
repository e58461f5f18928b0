/*
 * Wraps ObbeliaActivity.acceptPayment for one stored activity in a Runnable, so the call can run
 * later.
 */
package com.obbelia.android;

final class AcceptPaymentRunnable implements Runnable {
    private ObbeliaActivity activity;

    AcceptPaymentRunnable(ObbeliaActivity context) {
        this.activity = context;
    }

    @Override
    public final void run() {
        ObbeliaActivity.acceptPayment(activity);
    }
}
