/*
 * Contract for payment-flow steps that run against a service config and message, take parameters
 * and serialize into a Bundle.
 */
package com.obbelia.android;

import android.os.Bundle;

import com.obbelia.android.lib.model.ListCallback;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.ServiceConfig;

public interface Action {
	void execute(ServiceConfig config, Message message,
			ListCallback callback) throws PaymentException;

	void addParam(ActionParam param);

	String getName();

	Bundle toBundle();
}
