package com.obbelia.android;

import android.view.View;

/**
 * New account view: confirm (4) sends e-mail and both passwords, the link (6) opens the login view, cancel (5) cancels.
 */
class NewAccountClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;

    NewAccountClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 4) {
            builder.setParam("email", builder.getText(1010));
            builder.setParam("password", builder.getText(1011));
            builder.setParam("password_repeat", builder.getText(1012));
            builder.submit("Create new Account displayed");
        } else if (v.getId() == 6) {
            builder.showState(1);
        } else {
            builder.dialog.cancel();
        }
    }
}
