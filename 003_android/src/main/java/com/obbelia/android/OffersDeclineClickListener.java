/*
 * For the offers decline button, dismisses dialog 12, tracks "Offers declined" with no parameters,
 * and finishes the activity.
 */
package com.obbelia.android;

import android.view.View;
import android.view.View.OnClickListener;

final class OffersDeclineClickListener implements OnClickListener {

    private ObbeliaActivity activity;

    OffersDeclineClickListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.dismissDialog(12);
        Tracker.trackEvent("Offers declined");

        activity.finish();
    }
}
