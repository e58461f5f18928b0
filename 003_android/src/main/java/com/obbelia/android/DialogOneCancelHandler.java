/*
 * Cancel handler that reopens dialog 1 whenever the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package com.obbelia.android;

import android.content.DialogInterface;

final class DialogOneCancelHandler implements DialogInterface.OnCancelListener {
    private ObbeliaActivity activity;

    DialogOneCancelHandler(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showDialog(1);
    }
}
