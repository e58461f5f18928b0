/*
 * Handles the done button by sending the "obbelia:finish" event to the builder.
 */
package com.obbelia.android;

import android.view.View;

/**
 * Closes the payment after the success dialog.
 */
class DoneClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;

    DoneClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        builder.onEvent("obbelia:finish");
    }
}
