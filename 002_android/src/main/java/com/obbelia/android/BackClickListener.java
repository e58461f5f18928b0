package com.obbelia.android;

import android.view.View;

/**
 * Back from the footer page to the dialog's first layout.
 */
class BackClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;

    BackClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        builder.showState(0);
    }
}
