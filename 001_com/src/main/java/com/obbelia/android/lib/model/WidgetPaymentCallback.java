package com.obbelia.android.lib.model;

import com.obbelia.android.PaymentCallback;

class WidgetPaymentCallback implements PaymentCallback {

    final WidgetCancelListener parent;
    
//========================================================================

    WidgetPaymentCallback(WidgetCancelListener parent) {
        this.parent = parent;
    }

//========================================================================

    @Override
    public void onResult(Payment payment) {
        // release the DB
        parent.state.settings.close();
        parent.state.settings = null;
        parent.state.flow = null;

        parent.activity.removeDialog(0);
        if (payment.getStatus() == 2) {
            parent.state.callback.onSuccess(payment.getTransactionId(), payment.getProductName(),
                                      payment.getPrice(), payment.getCurrency(), payment.getItemId());
        } else if (payment.getStatus() == 3) {
            parent.state.callback.onFailed();
        } else {
            parent.activity.setLoading(false);
        }
    }
}
