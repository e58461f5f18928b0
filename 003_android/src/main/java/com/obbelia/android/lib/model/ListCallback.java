package com.obbelia.android.lib.model;

import com.obbelia.android.DialogWrapper;
import com.obbelia.android.PaymentException;

/**
 * Receives payment errors as dialogs, price lists and payment messages.
 */
public interface ListCallback {
	public void onPaymentError(DialogWrapper dialogWrapper);
	public void onPriceList(OfferItem[] priceList);
	public void onPayment(Message message);

    /**
     * Called when status from the mobilebillling server is received.
     * 
     * @param action
     *            the request action.
     * @param payment
     *            the payment.
     * @param httpCode
     *            http response code.
     */
    public void onPaymentStatus(HttpRequestAction action, Message payment, int httpCode);

    /**
     * Called when an error occurs in the communication with the mobilebilling server.
     * 
     * @param error
     *            the PaymentException defining the error
     */
    public void onPaymentError(PaymentException error);
}
