/*
 * Cancel handler that shows the dialog whose id it received at construction, so one class can send
 * any cancelled dialog back to a chosen one.
 */
package com.obbelia.android;

import android.content.DialogInterface;

final class ShowDialogOnCancel implements DialogInterface.OnCancelListener {
    private ObbeliaActivity activity;
    private int dialogId;

    ShowDialogOnCancel(ObbeliaActivity activity, int id) {
        this.activity = activity;
        dialogId = id;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showDialog(dialogId);
    }
}
