package com.obbelia.android.lib.model;

import android.text.TextUtils;

import com.obbelia.android.DebugLog;
import com.obbelia.android.NetworkUtils;

import java.util.Map;

public class CmccPaymentProcessor extends BasePaymentProcessor {

	public CmccPaymentProcessor() {
		super();
	}

	@Override
	protected void onStart() {
	}

	@Override
	protected void onStop() {
	}

	@Override
	public void handleStatus(String key, String message) {

	}

	@Override
	public void send(Payment payment, Map data) {
		DebugLog.debug("CMCCPaymentProcessor : send");

		// super.send runs first so this payment's timeout exists before CmccThread can cancel it.
		super.send(payment, data);
		processorThread = new CmccThread(this, payment);
		processorThread.start();
	}

	/**
	 * Nothing is sent without a notify URL. The request runs on NotifyThread so the billing
	 * callback does not wait on the network.
	 */
	void sendNotification(Payment payment) {
		if (!TextUtils.isEmpty(service.getNotifyUrl())) {
			HttpRequestAction action = new HttpRequestAction(context, service,
					service.getNotifyUrl(), "get", "notify", 0);
			action.addParam(new ActionParam("service_id", null, true, null));
			action.addParam(new ActionParam("sig", null, true, null));
			action.addParam(new ActionParam("user_id", null, true, null));
			action.addParam(new ActionParam("price_code", null, true, null));
			action.addParam(new ActionParam("product_name", null, true, null));
			action.addParam(new ActionParam("mcc", String.valueOf(NetworkUtils
					.getMccMnc(this.context).mcc), true, null));
			action.addParam(new ActionParam("mnc", String.valueOf(NetworkUtils
					.getMccMnc(this.context).mnc), true, null));
			action.addParam(new ActionParam("msisdn", String
					.valueOf(NetworkUtils.getMsisdn(this.context)), true, null));

			// Status 2 maps to ok and 3 to failed. Any other status is sent as pending.
			String status = "pending";
			if (payment.getStatus() == 2) {
				status = "ok";
			} else if (payment.getStatus() == 3) {
				status = "failed";
			}

			action.addParam(new ActionParam("status", status, true, null));
			new NotifyThread(this, action, payment).start();
		}
	}

}
