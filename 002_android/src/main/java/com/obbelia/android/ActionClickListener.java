package com.obbelia.android;

import android.view.View;

/**
 * Pay dialog: accept (4) pays, cancel (5) cancels, the card option (6, 7) opens the change choice.
 */
class ActionClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;

    ActionClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 4) {
            builder.submit("Payment confirmation displayed");
        } else if (v.getId() == 5) {
            builder.dialog.cancel();
        } else {
            builder.showState(4);
        }
    }
}
