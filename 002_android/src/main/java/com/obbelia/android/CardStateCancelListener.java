package com.obbelia.android;

import android.content.DialogInterface;

/**
 * Leaving the card-state list keeps the state chosen before.
 */
class CardStateCancelListener implements DialogInterface.OnCancelListener {
	final ObbeliaActivity activity;

	CardStateCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.removeDialog(16);
	}
}
