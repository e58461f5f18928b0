/*
 * Ok button of dialog 14: closes it and opens dialog 15 through the activity's managed dialogs.
 */
package com.obbelia.android;

import android.view.View;
import android.view.View.OnClickListener;

final class HistoryOkClickListener implements OnClickListener {
    private ObbeliaActivity activity;

    HistoryOkClickListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Swaps dialog 14 for 15. dismissDialog throws if 14 was never shown.
        activity.dismissDialog(14);
        activity.showDialog(15);
    }
}
