/*
 * Click handler that closes dialog 15 and then finishes the activity, whichever view was clicked.
 */
package com.obbelia.android;

import android.view.View;
import android.view.View.OnClickListener;

final class DismissFinishClickListener implements OnClickListener {
    private ObbeliaActivity activity;

    DismissFinishClickListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dismissDialog(15);
        activity.finish();
    }
}
