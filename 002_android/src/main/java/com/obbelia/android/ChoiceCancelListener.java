package com.obbelia.android;

import android.content.DialogInterface;

/**
 * Leaving the change choice goes back to the pay dialog.
 */
class ChoiceCancelListener implements DialogInterface.OnCancelListener {
    final CcbActionDialogBuilder builder;

    ChoiceCancelListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        builder.showState(0);
    }
}
