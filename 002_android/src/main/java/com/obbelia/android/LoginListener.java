package com.obbelia.android;

import android.view.View;

/**
 * Login view: confirm (4) sends e-mail and password, the link (6) opens the forgot view, cancel (5) cancels.
 */
class LoginListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;

    LoginListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 4) {
            builder.setParam("email", builder.getText(1010));
            builder.setParam("password", builder.getText(1011));
            builder.submit("Login view displayed");
        } else if (v.getId() == 6) {
            builder.showState(3);
        } else {
            builder.dialog.cancel();
        }
    }
}
