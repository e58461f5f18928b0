package com.obbelia.android;

import android.content.DialogInterface;

final class HistoryCancelListener implements DialogInterface.OnCancelListener {
    private ObbeliaActivity activity;

    HistoryCancelListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling acts like the ok click: dialog 14 gives way to 15.
        activity.dismissDialog(14);
        activity.showDialog(15);
    }
}
