package com.obbelia.android;

import android.content.DialogInterface;

/**
 * A pick in the card-state list: the card dialog's "__state__" becomes the state's code, or ""
 * for the first, not-applicable entry.
 */
class CardStateClickListener implements DialogInterface.OnClickListener {
	final ObbeliaActivity activity;

	CardStateClickListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Removed so the list is built again, with this pick checked, the next time.
		activity.removeDialog(16);
		if (activity.dcbDialog == null) {
			return;
		}
		// which 0 maps to an empty value, and which n maps to states[n - 1].
		activity.dcbDialog.setParam("__state__", which > 0 ? CardState.getAll()[which - 1].code : "");
	}
}
