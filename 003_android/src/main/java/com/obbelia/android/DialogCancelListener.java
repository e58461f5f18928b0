/*
 * When the terms dialog is cancelled, calls ObbeliaActivity.confirmPayment for the activity and
 * then removes dialog 11.
 */
package com.obbelia.android;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

/**
 * Terms dialog cancelled.
 * 
 */
final class DialogCancelListener implements OnCancelListener {
    private ObbeliaActivity activity;

    DialogCancelListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // we have to cancel payment
        ObbeliaActivity.confirmPayment(activity);

        // Removed rather than dismissed, so dialog 11 is created anew the next time it is shown.
        activity.removeDialog(11);
    }

}
