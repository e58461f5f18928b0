package com.obbelia.android;

import android.content.DialogInterface;

/**
 * Change choice: 0 another card (the add card view), 1 another account (login), 2 a new account.
 */
class ChoiceListener implements DialogInterface.OnClickListener {
    final CcbActionDialogBuilder builder;

    ChoiceListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == 0) {
            builder.name = "add_credit_card";
            builder.showState(0);
        } else {
            builder.showState(which == 1 ? 1 : 6);
        }
    }
}
