/*
 * Click handler that finishes the activity it was given, whichever view was clicked.
 */
package com.obbelia.android;

import android.view.View;
import android.view.View.OnClickListener;

final class CloseButtonListener implements OnClickListener {

	private ObbeliaActivity activity;
	
	CloseButtonListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
