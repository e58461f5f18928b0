/*
 * Ends the status check that WidgetCancelListener started: closes the database and clears both
 * state fields, which lets a later cancel start a fresh check, then removes dialog 0, which was
 * shown when the check began.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.BillingStatusCallback;

class WidgetPaymentCallback implements BillingStatusCallback {

    final WidgetCancelListener parent;
    
//========================================================================

    WidgetPaymentCallback(WidgetCancelListener parent) {
        this.parent = parent;
    }

//========================================================================

    @Override
    public void onBillingStatus(Message payment) {
        // release the DB
        parent.state.databaseManager.closeDatabase();
        parent.state.databaseManager = null;
        parent.state.statusPoller = null;

        parent.activity.removeDialog(0);
        // Status 2 passes the payment's request id, credit and price details to onSuccess, 3 calls
        // onFailed, and any other status cancels the payment through the activity.
        if (payment.getBillingStatus() == 2) {
            parent.state.callback.onSuccess(payment.getRequestId(), payment.getCreditAmount(),
                                      payment.getPriceAmount(), payment.getPriceCurrency(), payment.getCreditName());
        } else if (payment.getBillingStatus() == 3) {
            parent.state.callback.onFailed();
        } else {
            parent.activity.cancelPayment(false);
        }
    }
}
