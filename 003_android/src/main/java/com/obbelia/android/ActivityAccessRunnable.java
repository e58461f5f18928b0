package com.obbelia.android;

/**
 * Posted to run the activity's service call later, not from the current call stack.
 */
final class ActivityAccessRunnable implements Runnable {
    private ObbeliaActivity activity;

    ActivityAccessRunnable(ObbeliaActivity context) {
        this.activity = context;
    }

    @Override
    public final void run() {
        ObbeliaActivity.acceptPayment(activity);
    }
}
