package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.Action;
import com.obbelia.android.DatabaseManager;

import java.util.Map;

/**
 * Interface for all payment handlers.
 */
public interface PaymentHandler
{

    /**
     * Handles a status change reported for a payment.
     * 
     * @param providerPaymentId
     *            the payment id from the provider.
     * @param status
     *            payment status from the provider.
     */
    public void handleStatus(String providerPaymentId, String status);

    /**
     * Called when the application wishes to offer the provided payment to the user.
     * 
     * @param payment
     *            Payment parameters as collected and calculated by the library.
     * @param paymentParams
     *            The payment parameters as provided by the application
     */
    public void send(Message payment, Map paymentParams);

    /**
     * @param serviceConfig
     *            The application context the payment handler should use.
     */
    public void setConfig(ServiceConfig serviceConfig);

    /**
     * Sets the callback on which the payment handlers informs the library of various events.
     * 
     * @param callback
     *            the callback.
     */
    public void setCallback(ListCallback callback);

    /**
     * Initialize the PaymentHandler.
     */
    public void initialize(Context context, DatabaseManager dbHelper);

    /**
     * Stops any tasks related to the payment handling.
     */
    public void stop();

    void queueAction(Action action);
}
