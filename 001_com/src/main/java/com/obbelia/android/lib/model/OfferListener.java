package com.obbelia.android.lib.model;

/**
 * Listener interface for offer fetching.
 */
public interface OfferListener
{

    /**
     * Called when offers are fetched successfully from the server.
     * 
     * @param offerList
     *            Fetched offers.
     */
    public void onOffersLoaded(OfferItem[] offerList);

    /**
     * Called when offer list fetching fails.
     */
    public void onOffersFailed();

}
