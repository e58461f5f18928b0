package com.obbelia.android;

import android.view.View;

/**
 * Forgot view: confirm (4) sends the e-mail to recover, cancel (5) goes back to the login view.
 */
class ForgotPasswordListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;

    ForgotPasswordListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 4) {
            builder.setParam("email", builder.getText(1010));
            builder.submit("Forgot view displayed");
        } else {
            builder.showState(1);
        }
    }
}
