package com.obbelia.android.lib.model;

import com.obbelia.android.StatusEvent;
import com.obbelia.android.InputRequest;

/**
 * The interface through which the library communicates all relevant payment events to the using application.
 */
public interface PaymentCallback
{

    /**
     * Called when a payment is successful.
     * 
     * @param payment
     *            the payment.
     */
    public void onPayment(Payment payment);

    /**
     * Called when a list of offers is getting loaded.
     * 
     * @param offerList
     *            a list of offers.
     */
    public void onOffers(Offer[] offerList);

    /**
     * Called when status from the mobilebillling server is received.
     * 
     * @param responseCode
     *            the response code.
     * @param payment
     *            the payment.
     * @param httpCode
     *            http response code.
     */
    public void onPaymentStatus(HttpRequestAction responseCode, Payment payment, int httpCode);

    /**
     * Called when a notice is returned by the mobilebilling server.
     * 
     * @param request
     *            the notice.
     */
    public void onNotice(InputRequest request);

    /**
     * Called when an error occurs in the communication with the mobilebilling server.
     * 
     * @param error
     *            the StatusEvent object defining the error
     */
    public void onError(StatusEvent error);
}
