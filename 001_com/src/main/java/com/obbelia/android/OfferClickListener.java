/*
 * Handles a tap on an offer row. It records two tracking events, swaps dialog 12 for dialog 0,
 * starts the purchase through the service, then opens the offer's URL with a VIEW intent.
 */
package com.obbelia.android;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.obbelia.android.lib.model.OfferItem;

class OfferClickListener implements AdapterView.OnItemClickListener {
	final ObbeliaActivity activity;

	OfferClickListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		OfferItem offer = (OfferItem) parent.getAdapter().getItem(position);
		// A null adapter item makes the tap a no-op.
		if (offer != null) {
			Tracker.trackEvent("Offer selected");
			Tracker.trackEvent("Offers download started");
			Uri uri = Uri.parse(offer.getUrl());
			activity.dismissDialog(12);
			activity.showDialog(0);

			activity.obbeliaService.startPurchase(offer, activity.productName);

			Intent intent = new Intent("android.intent.action.VIEW", uri);
			activity.startActivity(intent);
		}
	}

}
