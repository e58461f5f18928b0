package com.obbelia.android;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.obbelia.android.lib.model.Payment;

class PaymentResultRunnable implements Runnable {
	final Payment payment;
	final ObbeliaActivity activity;

	PaymentResultRunnable(ObbeliaActivity activity, Payment payment) {
		this.activity = activity;
		this.payment = payment;
	}

	@Override
	public void run() {
		// A null payment counts as status 0 and simply finishes with true.
		int status = payment == null ? 0 : payment.getBillingStatus();

		if (status == 0) {
			activity.finishPayment(true);
		} else {
			Intent intent = new Intent();
			intent.putExtra("com.obbelia.android.result.BILLINGSTATUS", status);
			intent.putExtra("com.obbelia.android.result.MESSAGEID", payment.getMessageId());
			intent.putExtra("com.obbelia.android.result.PRODUCT_NAME", payment.getProductName());
			intent.putExtra("com.obbelia.android.result.SKU", payment.getSku());
			intent.putExtra("com.obbelia.android.result.SERVICE_ID", payment.getServiceId());
			intent.putExtra("com.obbelia.android.result.USER_ID", payment.getUserId());
			intent.putExtra("com.obbelia.android.result.PAYMENT_CODE", payment.getPaymentCode());

			// Price extras are added only for status 2 with a config. Credit extras also need
			// hasCredits().
			if ((activity.config != null) && (status == 2)) {
				intent.putExtra("com.obbelia.android.result.PRICE_CURRENCY", payment.getPriceCurrency());
				intent.putExtra("com.obbelia.android.result.PRICE_AMOUNT", payment.getPriceAmount());
				if (activity.config.hasCredits()) {
					intent.putExtra("com.obbelia.android.result.CREDIT_NAME", payment.getCreditName());
					intent.putExtra("com.obbelia.android.result.CREDIT_AMOUNT", payment.getCreditAmount());
				}
			}

			activity.setResult(Activity.RESULT_OK, intent);
			String message = null;
			// Provider 2 always builds a message, on success or failure, and skips the status
			// switch.
			if (payment.getProvider() == 2) {
				activity.showDialog(0);
				if (status == 2) {
					message = String.format(
							StringResolver.resolve(activity, "getjar_success", new String[0]), new Object[] {
									payment.getCreditAmount(), payment.getCreditName() });
				} else {
					message = String.format(StringResolver.resolve(activity, "getjar_fail", new String[0]),
							new Object[] { payment.getCreditAmount(), payment.getCreditName() });
				}

			} else if ((activity.config == null) || (activity.config.getPaymentType() != 4)) {
				switch (status) {
				case 1:
					// Without a config, retry is always offered.
					if ((activity.config == null) || (activity.config.canRetry())) {
						activity.showDialog(8);
					} else {
						activity.finish();
					}
					break;
				case 2:
					if (activity.config != null) {
						String priceStr = payment.getPriceAmount() + " " + payment.getPriceCurrency();
						String productDescription = activity.getIntent().getStringExtra(
								"com.obbelia.android.extra.DISPLAY_STRING");
						if (activity.config.hasCredits()) {
							// With credits, the credit amount and name replace the display string.
							productDescription = payment.getCreditAmount() + " " + payment.getCreditName();
						}
						if (!TextUtils.isEmpty(productDescription)) {
							message = String.format(
									StringResolver.resolve(activity, "payment_success_product", new String[] {
											priceStr, productDescription }), new Object[] { priceStr,
											productDescription });
						} else {
							message = String.format(
									StringResolver.resolve(activity, "payment_success", new String[0]),
									new Object[] { priceStr });
						}
					} else {
						message = String.format(StringResolver.resolve(activity, "nonconsumable_already_purchased",
								new String[0]));
					}
					break;
				case 3:
					activity.showDialog(9);
					break;
				}
			}
			// In dialog mode the message is shown via dialog 15, otherwise as a toast.
			final boolean showDialog = (activity.config != null) && (activity.config.isDialogMode());

			if (message != null) {
				if (showDialog) {
					activity.showDialog(15);
				} else {
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
			}
			activity.updateViews();

			// Status 1 and 3 keep the activity open, because their dialogs need it. Dialog mode
			// leaves finishing to the dialog.
			if ((!showDialog) && (status != 1) && (status != 3))
				activity.finish();
		}
	}
}
