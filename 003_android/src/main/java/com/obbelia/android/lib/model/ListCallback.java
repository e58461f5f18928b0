package com.obbelia.android.lib.model;

import com.obbelia.android.DialogWrapper;

/**
 * Receives payment errors as dialogs, price lists and payment messages.
 */
public interface ListCallback {
	public void onPaymentError(DialogWrapper dialogWrapper);
	public void onPriceList(OfferItem[] priceList);
	public void onPayment(Message message);
}
