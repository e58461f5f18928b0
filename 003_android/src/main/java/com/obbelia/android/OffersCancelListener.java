/*
 * When the offers dialog is cancelled, dismisses dialog 12, tracks an "Offers declined" event
 * tagged with the service id, and finishes the activity.
 */
package com.obbelia.android;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

import java.util.HashMap;
import java.util.Map;

final class OffersCancelListener implements OnCancelListener {
    private ObbeliaActivity activity;

    OffersCancelListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.dismissDialog(12);

        Map<String, String> params = new HashMap<String, String>();
        // Unlike the decline button path, this one adds the service id to the event.
        params.put("service id", activity.service.getServiceId());
        Tracker.trackEvent("Offers declined", params);

        activity.finish();
    }
}
