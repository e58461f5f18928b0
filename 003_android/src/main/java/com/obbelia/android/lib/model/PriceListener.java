/*
 * Receives loaded offer entries, then a signal that loading has finished.
 */
package com.obbelia.android.lib.model;

public interface PriceListener {
	public void onPricesLoaded(OfferItem[] entries);
	public void onComplete();
}
