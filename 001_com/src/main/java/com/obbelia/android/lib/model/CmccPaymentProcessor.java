/*
 * Handles CMCC payments. Loading a payment starts a CmccThread that calls the CMCC SDK, and the
 * SDK's callback later calls sendNotification to report the outcome to the service's CMCC URL. The
 * start, stop and status hooks do nothing here, so status keys passed in are dropped.
 */
package com.obbelia.android.lib.model;

import android.text.TextUtils;

import com.obbelia.android.ActionParam;
import com.obbelia.android.Logger;
import com.obbelia.android.DeviceUtils;

import java.util.Map;

public class CmccPaymentProcessor extends BasePaymentProcessor {

	public CmccPaymentProcessor() {
		super();
	}

	@Override
	protected void onStarted() {
	}

	@Override
	protected void onStopped() {
	}

	@Override
	public void onPaymentStatus(String key, String message) {

	}

	@Override
	public void onPaymentLoaded(Message payment) {
		Logger.debug("CMCCPaymentProcessor : send");

		super.onPaymentLoaded(payment);
		confirmThread = new CmccThread(this, payment);
		confirmThread.start();
	}

	void sendNotification(Message payment) {
		// No notify request is built when the service has no CMCC URL, whether it is null or
		// empty.
		if (!TextUtils.isEmpty(service.getCmccUrl())) {
			HttpRequestAction action = new HttpRequestAction(context, service,
					service.getCmccUrl(), "get", "notify", 0);
			action.addParam(new ActionParam("service_id", null, true, null));
			action.addParam(new ActionParam("sig", null, true, null));
			action.addParam(new ActionParam("user_id", null, true, null));
			action.addParam(new ActionParam("price_code", null, true, null));
			action.addParam(new ActionParam("product_name", null, true, null));
			action.addParam(new ActionParam("mcc", String.valueOf(DeviceUtils
					.getMccMnc(this.context).mcc), true, null));
			action.addParam(new ActionParam("mnc", String.valueOf(DeviceUtils
					.getMccMnc(this.context).mnc), true, null));
			action.addParam(new ActionParam("msisdn", String
					.valueOf(DeviceUtils.getPhoneNumber(this.context)), true, null));

			// Status 2 maps to "ok", 3 to "failed", and any other value to "pending"; for example,
			// a payment still at status 0 is reported as pending.
			String status = "pending";
			if (payment.getBillingStatus() == 2) {
				status = "ok";
			} else if (payment.getBillingStatus() == 3) {
				status = "failed";
			}

			action.addParam(new ActionParam("status", status, true, null));
			// The request runs on a NotifyThread, so the callback thread calling this while it
			// holds the payment lock does not wait for the request.
			new NotifyThread(this, action, payment).start();
		}
	}

}
