/*
 * Calls the CMCC SDK's doBilling2 off the caller's thread. It passes the service's CMCC id,
 * whether the product type is 0, and a CmccCallback that records the result.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.BillingCallback;
import com.obbelia.android.CmccBilling;
import com.obbelia.android.Logger;

class CmccThread extends Thread {

	final Message payment;
	final CmccPaymentProcessor processor;

	CmccThread(CmccPaymentProcessor processor, Message payment) {
		super();
		this.processor = processor;
		this.payment = payment;
	}

	@Override
	public void run() {
		BillingCallback callback = new CmccCallback(this);
		boolean queued = CmccBilling.doBilling2(processor.service.getCmccServiceId(),
				payment.getProductType() == 0 ? true : false, callback);

		// A false return marks the payment failed (3), saves it and releases the timeout directly;
		// unlike the callback path, this takes no payment lock and sends no notify.
		if (!queued) {
			Logger.warn("Unexpected error while processing with CMCC SDK.");
			payment.setBillingStatus(3);
			payment.save(processor.database);
			processor.timeout.release();
		}
	}
}
