/*
 * Cancel handler that finishes the activity, so cancelling its dialog, for example with back,
 * leaves the screen.
 */
package com.obbelia.android;

import android.content.DialogInterface;

final class FinishActivityOnCancel implements DialogInterface.OnCancelListener {
    private ObbeliaActivity activity;

    FinishActivityOnCancel(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
