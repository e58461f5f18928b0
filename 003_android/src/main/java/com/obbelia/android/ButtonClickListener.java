/*
 * Click handler for dialog buttons. It always dismisses dialog 3 first, then acts on the clicked
 * view's id: id 4 moves toward payment, id 6 opens dialog 4, and any other id only closes the
 * dialog.
 */
package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

final class ButtonClickListener implements OnClickListener {

	private ObbeliaActivity activity;
	
	ButtonClickListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.dismissDialog(3);
		switch (v.getId()) {
		case 4:
            // With no confirmation text and no confirmation HTML, payment starts at once behind
            // dialog 2; otherwise dialog 6 asks first.
            if (TextUtils.isEmpty(activity.service.getConfirmationText())
                    && TextUtils.isEmpty(activity.service.getConfirmationHtml())) {
                activity.showDialog(2);
                ObbeliaActivity.acceptPayment(activity);
            } else {
                activity.showDialog(6);
            }
			break;

		case 6:
			activity.showDialog(4);
			break;
		}
	}
}
