package com.obbelia.android;

import android.content.DialogInterface;

class StateDialogClickListener implements DialogInterface.OnClickListener {
	final ObbeliaActivity activity;

	StateDialogClickListener(ObbeliaActivity activity) {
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
		// which 0 maps to an empty value, and which n maps to options[n - 1]. For example, which 2
		// gives options[1].
		activity.dcbDialog.setParam("__state__", which > 0 ? CardState.getAll()[(which - 1)].code : "");
	}

}
