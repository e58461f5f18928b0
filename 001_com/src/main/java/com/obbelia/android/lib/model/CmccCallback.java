package com.obbelia.android.lib.model;

import com.obbelia.android.BillingCallback;
import com.obbelia.android.ErrorLog;

class CmccCallback implements BillingCallback {

	final CmccThread thread;

	CmccCallback(CmccThread thread) {
		this.thread = thread;
	}

	@Override
	public void onSuccess() {
		// The status is set and saved under the payment's lock before the timeout is cancelled.
		// PaymentRunnable therefore resumes with the final status in place.
		synchronized (thread.payment) {
			ErrorLog.info("CMCC: success");
			thread.payment.setStatus(2);
			thread.payment.save(thread.processor.database);
			thread.processor.timeout.cancel();
			thread.processor.sendNotification(thread.payment);
		}
	}

	@Override
	public void onFailure() {
		synchronized (thread.payment) {
			ErrorLog.info("CMCC: failed");
			thread.payment.setStatus(3);
			thread.payment.save(thread.processor.database);
			thread.processor.timeout.cancel();
			thread.processor.sendNotification(thread.payment);
		}
	}
}
