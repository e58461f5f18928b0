/*
 * Handles a choice in the price list dialog. It tracks the change, stores the chosen index on the
 * activity, and returns to dialog 1.
 */
package com.obbelia.android;

import android.content.DialogInterface;

import java.util.Map;

final class PriceChangeListener  implements DialogInterface.OnClickListener {
    private ObbeliaActivity activity;

    PriceChangeListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Map<String, String> events = activity.createAnalyticsParams();
        events.put("tc", Integer.toString(which));
        // Direction is computed before creditPriceIndex is overwritten. For example, going from
        // index 2 to index 0 gives "-2".
        events.put("direction", Integer.toString(which - activity.creditPriceIndex));
        Tracker.trackEvent("Virtual Credits Price Changed", events);
        activity.creditPriceIndex = which;
        dialog.dismiss();

        activity.showDialog(1);
    }
}
