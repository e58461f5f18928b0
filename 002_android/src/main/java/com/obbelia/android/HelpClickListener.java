package com.obbelia.android;

import android.view.View;

/**
 * Help (11) asks for the help page; the footer link (1014) opens its page, or its URL when there is none.
 */
class HelpClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;

    HelpClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 1014) {
            if (builder.footerHtml != null) {
                builder.showState(7);
            } else {
                builder.onEvent(builder.footerUrl);
            }
        } else {
            builder.onEvent("obbelia:dialog/help");
        }
    }
}
