package com.obbelia.android;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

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

        // Events are matched ignoring case; unknown events are ignored, and a null eventString
        // throws here. The card dialogs send the action, state, help and finish events.
        if (eventString.equalsIgnoreCase("obbelia:dialog/terms")) {
            Dialog termsDialog = ObbeliaActivity.createPriceDialogWithoutButtons(activity);
            // dismiss dialog on Back button pressed
            termsDialog.setOnKeyListener(ObbeliaActivity.dialogKeyListener);
            termsDialog.show();
        } else if (eventString.equalsIgnoreCase("obbelia:dialog/action")) {
            // The card dialog changed its layout: it is built again.
            activity.removeDialog(11);
            activity.showDialog(11);
        } else if (eventString.equalsIgnoreCase("obbelia:dialog/state")) {
            activity.showDialog(16);
        } else if (eventString.equalsIgnoreCase("obbelia:dialog/help")) {
            activity.showDialog(4);
        } else if (eventString.equalsIgnoreCase("obbelia:finish")) {
            activity.finish();
        } else if (eventString.indexOf("http://") == 0 || eventString.indexOf("https://") == 0) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(eventString)));
        }
    }
}
