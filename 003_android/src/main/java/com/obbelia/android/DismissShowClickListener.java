package com.obbelia.android;

import android.view.View;
import android.view.View.OnClickListener;

final class DismissShowClickListener implements OnClickListener {
    private ObbeliaActivity activity;

    DismissShowClickListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The reverse of the history listeners: dialog 15 gives way to 14.
        activity.dismissDialog(15);
        activity.showDialog(14);
    }
}
