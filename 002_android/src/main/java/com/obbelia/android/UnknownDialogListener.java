package com.obbelia.android;

import android.view.View;

/**
 * Closes the message shown for a dialog the builder does not know, cancelling the payment.
 */
class UnknownDialogListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;

    UnknownDialogListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        builder.dialog.cancel();
    }
}
