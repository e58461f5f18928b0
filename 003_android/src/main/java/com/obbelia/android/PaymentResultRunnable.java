/*
 * Turns a finished payment message into the activity's result and user feedback. A missing message
 * or status 0 cancels the payment. Otherwise the payment fields go into a RESULT_OK Intent, with
 * price and credit extras added for status 2. A dialog or a formatted message is then chosen by
 * product type and status, and the message is shown as a toast or as dialog 15. Finally the
 * activity's resources are released, and the activity finishes unless the flow counts as a
 * subscription or the status is 1 or 3.
 */
package com.obbelia.android;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.obbelia.android.lib.model.Message;

final class PaymentResultRunnable implements Runnable {

    private ObbeliaActivity activity;

    private Message payment;

    PaymentResultRunnable(ObbeliaActivity activity, Message payment) {
        this.activity = activity;
        this.payment = payment;
    }

    @Override
    public final void run() {
        // Dialog 0 is removed here, on the main thread, since onPayment may be called on any thread.
        activity.removeDialog(0);
        // A null payment counts as status 0 and returns early, so every later use of payment has a
        // message.
        int billingStatus = (payment == null ? 0 : payment.getBillingStatus());
        if (billingStatus == 0) {
            activity.cancelPayment(true);
            return;
        }

        Intent data = new Intent();
        data.putExtra("com.obbelia.android.result.BILLINGSTATUS", billingStatus);
        data.putExtra("com.obbelia.android.result.MESSAGEID", payment.getRowId());
        data.putExtra("com.obbelia.android.result.PRODUCT_NAME", payment.getProduct());
        data.putExtra("com.obbelia.android.result.SKU", payment.getSku());
        data.putExtra("com.obbelia.android.result.SERVICE_ID", payment.getServiceId());
        data.putExtra("com.obbelia.android.result.USER_ID", payment.getUserId());
        data.putExtra("com.obbelia.android.result.PAYMENT_CODE", payment.getRequestId());

        // Price extras are added only for status 2 with a loaded service; the credit extras also
        // need virtual credit sales.
        if (activity.service != null && billingStatus == 2) {
            data.putExtra("com.obbelia.android.result.PRICE_CURRENCY", payment.getPriceCurrency());
            data.putExtra("com.obbelia.android.result.PRICE_AMOUNT", payment.getPriceAmount());

            if (activity.service.isVirtualCreditSales()) {
                data.putExtra("com.obbelia.android.result.CREDIT_NAME", payment.getCreditName());
                data.putExtra("com.obbelia.android.result.CREDIT_AMOUNT", payment.getCreditAmount());
            }
        }

        activity.setResult(Activity.RESULT_OK, data);
        String message = null;

        // Product type 2 shows dialog 0 and formats a success or failure text from the credit
        // amount and name, and skips the status switch.
        if (payment.getProductType() == 2) {
            activity.showDialog(0);
            if (billingStatus == 2) {
                message = String.format(ResourceLoader.getString(activity, "getjar_success"), payment.getCreditAmount(), payment.getCreditName());
            } else {
                message = String.format(ResourceLoader.getString(activity, "getjar_fail"), payment.getCreditAmount(), payment.getCreditName());
            }
        } else {
            // Status values other than 1, 2 and 3 set no message and show no dialog here.
            switch (billingStatus) {
                case 1:
                    // Status 1 shows dialog 7 when there is no service or when pending text is
                    // enabled; otherwise the activity finishes right away.
                    if ((activity.service == null) || (activity.service.isEnablePendingText())) {
                        activity.showDialog(7);
                    } else {
                        activity.finish();
                    }
                    break;

                case 2:
                    if (activity.service != null) {
                        // Example: an amount of 0.99 and a currency of EUR give "0.99 EUR".
                        String displayedPrice = payment.getPriceAmount() + " " + payment.getPriceCurrency();
                        // Getting product name from intent (asuming it's sent)
                        String productName = activity.getIntent().getStringExtra("com.obbelia.android.extra.DISPLAY_STRING");
                        // With virtual credit sales, the credit amount and name replace the
                        // intent's display string.
                        if (activity.service.isVirtualCreditSales()) {
                            productName = payment.getCreditAmount() + " " + payment.getCreditName();
                        }
                        if (!TextUtils.isEmpty(productName)) {
                            message = String.format(ResourceLoader.getString(activity, "payment_success_product", displayedPrice, productName), displayedPrice, productName);
                        } else {
                            message = String.format(ResourceLoader.getString(activity, "payment_success"), displayedPrice);
                        }
                    } else {
                        // Status 2 with no service uses the already-purchased text.
                        message = String.format(ResourceLoader.getString(activity, "nonconsumable_already_purchased"));
                    }
                    break;

                // Status 3 shows dialog 8 and sets no message, so no toast follows.
                case 3:
                    activity.showDialog(8);
                    break;
            }
        }

        // A true getSkipPaymentDialog counts as a subscription: the message goes to dialog 15
        // instead of a toast, and the activity stays open.
        final boolean isSubscription = (activity.service != null && activity.service.getSkipPaymentDialog());
        if (message != null) {
            if (isSubscription) {
                activity.showDialog(15);
            } else {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }

        activity.releaseResources();

        // Finishes only for statuses other than 1 and 3 outside subscriptions; for status 1 the
        // switch above may already have finished the activity.
        if (!(isSubscription || billingStatus == 1 || billingStatus == 3)) {
            activity.finish();
        }
    }

}
