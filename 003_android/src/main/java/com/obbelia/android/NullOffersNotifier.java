/*
 * Runnable that reports an empty result by passing null to the service listener's onPriceList, and
 * does nothing when no listener is set.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.OfferItem;

/**
 * Notifies listener with null
 * 
 */
final class NullOffersNotifier implements Runnable {

	private ObbeliaService service;

	NullOffersNotifier(ObbeliaService service) {
	    this.service = service;
    }

	@Override
	public final void run() {
		if (service.listener != null) {
			service.listener.onPriceList(null);
		}
	}

}
