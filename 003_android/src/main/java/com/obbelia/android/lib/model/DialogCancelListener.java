package com.obbelia.android.lib.model;

import android.content.DialogInterface;

import com.obbelia.android.ObbeliaActivity;

/** Used to invoke the canceling of the payment when the dialog is cancelled. */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
	
	private ObbeliaActivity activity;
	
	DialogCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

    /**
     * Cancels the payment.
     *
     * @param dialog Canceled dialog (not used).
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
		activity.cancelPayment(false);
	}

}
