package com.obbelia.android;

/**
 * The outcome of a carrier game billing that CmccBilling queued.
 */
public interface BillingCallback {
	void onSuccess();

	void onFailure();
}
