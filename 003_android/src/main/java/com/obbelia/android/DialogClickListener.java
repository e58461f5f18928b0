/*
 * Click handler for buttons in dialog 4. It always dismisses dialog 4, and only the view with id 4
 * leads on; any other id just closes the dialog.
 */
package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

final class DialogClickListener implements OnClickListener {
    private ObbeliaActivity activity;

    DialogClickListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dismissDialog(4);
        switch (v.getId()) {
            case 4:
                // Both confirmation strings empty means there is no confirmation step, so dialog 2
                // shows while acceptPayment runs; otherwise dialog 6 is shown.
                if (TextUtils.isEmpty(activity.service.getConfirmationText())
                        && TextUtils.isEmpty(activity.service.getConfirmationHtml())) {
                    activity.showDialog(2);
                    ObbeliaActivity.acceptPayment(activity);
                } else {
                    activity.showDialog(6);
                }
                break;

        }
    }
}
