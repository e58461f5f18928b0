/*
 * On a click in the offer list, takes the OfferAdapter item at that position, replaces dialog 12
 * with dialog 0, and starts the purchase through the activity's ObbeliaService using the product
 * name. It then opens the offer's URL with an ACTION_VIEW intent.
 */
package com.obbelia.android;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.obbelia.android.lib.model.OfferItem;
import com.obbelia.android.lib.model.OfferAdapter;

/**
 * Opens the selected offer and starts its purchase.
 */
final class OfferItemClickListener implements OnItemClickListener {
	private ObbeliaActivity activity;

	OfferItemClickListener(ObbeliaActivity activity) {
	    this.activity = activity;
    }

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OfferAdapter adapter = (OfferAdapter) parent.getAdapter();
		OfferItem priceOffer = (OfferItem) adapter.getItem(position);
		// A null item does nothing: no events are tracked and no dialog changes.
		if (priceOffer != null) {
			Tracker.trackEvent("Offer selected");
			Tracker.trackEvent("Offers download started");

			Uri uri = Uri.parse(priceOffer.getUrl());

			activity.dismissDialog(12);
			activity.showDialog(0);

			// The purchase is registered before the external view is launched.
			activity.obbeliaService.startPurchase(priceOffer, activity.productName);

			Intent getJarIntent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(getJarIntent);
		}
	}

}
