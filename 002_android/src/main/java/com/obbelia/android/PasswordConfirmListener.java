package com.obbelia.android;

import android.view.View;

/**
 * Password dialog: confirm (4) sends the password, the link (6) opens the forgot view, cancel (5) cancels.
 */
class PasswordConfirmListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;

    PasswordConfirmListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 4) {
            builder.setParam("password", builder.getText(1010));
            builder.submit("Login view displayed");
        } else if (v.getId() == 6) {
            builder.showState(3);
        } else {
            builder.dialog.cancel();
        }
    }
}
