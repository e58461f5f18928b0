package com.obbelia.android;

import android.app.Dialog;

/**
 * Shows PRS dialog after it is initialized
 * 
 */

final class TermsEventListener implements EventListener {
    private ObbeliaActivity activity;

    TermsEventListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows the terms dialog when its event arrives.
     */
    @Override
    public final void onEvent(String eventString) {
        new StringBuilder("Event: ").append(eventString).toString();

        // Only the terms event shows the dialog, matched ignoring case. Other events are ignored,
        // and a null eventString throws here.
        if (eventString.equalsIgnoreCase("obbelia:dialog/terms")) {
            Dialog termsDialog = ObbeliaActivity.createPriceDialogWithoutButtons(activity);
            // dismiss dialog on Back button pressed
            termsDialog.setOnKeyListener(ObbeliaActivity.dialogKeyListener);
            termsDialog.show();
        }
    }
}
