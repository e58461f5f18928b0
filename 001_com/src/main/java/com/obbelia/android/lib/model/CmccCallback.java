/*
 * Records the CMCC SDK's billing result for one CmccThread: success sets billing status 2 ("ok" in
 * the notify), failure sets 3 ("failed"). Either way it saves the payment, releases the
 * processor's timeout and sends the notify request, all under the payment's lock.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.BillingCallback;
import com.obbelia.android.Logger;

class CmccCallback implements BillingCallback {

	final CmccThread thread;

	CmccCallback(CmccThread thread) {
		this.thread = thread;
	}

	@Override
	public void onSuccess() {
		synchronized (thread.payment) {
			Logger.debug("CMCC: success");
			thread.payment.setBillingStatus(2);
			thread.payment.save(thread.processor.database);
			thread.processor.timeout.release();
			thread.processor.sendNotification(thread.payment);
		}
	}

	@Override
	public void onFailure() {
		synchronized (thread.payment) {
			Logger.debug("CMCC: failed");
			thread.payment.setBillingStatus(3);
			thread.payment.save(thread.processor.database);
			thread.processor.timeout.release();
			thread.processor.sendNotification(thread.payment);
		}
	}
}
