package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.ErrorLog;
import com.obbelia.android.OfflineServiceParser;
import com.obbelia.android.StatusEvent;
import com.obbelia.android.StringResolver;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes fetch results straight through. Most failures fall back to a bundled per-service XML
 * file.
 */
class ServiceCallback implements FetchResultListener {

	final ServiceRequester requester;
	final Context context;
	final String serviceId;
	final String serviceName;

	ServiceCallback(ServiceRequester requester, Context context,
			String serviceId, String serviceName) {
		this.requester = requester;
		this.context = context;
		this.serviceId = serviceId;
		// ServiceRequester passes the price code in as serviceName.
		this.serviceName = serviceName;
	}

	@Override
	public void onResult(ActionContext service) {
		if (requester.callback != null) {
			requester.callback.onResult(service);
		}
	}

	@Override
	public void onFailure(IOException exception) {
		if (exception instanceof StatusEvent) {
			// these errors are passed on instead of falling back to the offline service
			switch (((StatusEvent) exception).getCode()) {
			case -9:
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
			case 31:
			case 32:
			case 51:
			case 71:
			case 72:
				if (requester.callback != null) {
					requester.callback.onFailure(exception);
				}
				return;
			default:
				break;
			}
		}

		// Other StatusEvent codes and plain IOExceptions try the bundled file. For service "abc"
		// that is "/xml/abc.xml".
		OfflineServiceParser parser = new OfflineServiceParser(context,
				serviceId, serviceName);
		parser.setPaymentCode(requester.serviceId);
		try {
			InputStream is = StringResolver.open(context,
					"/xml/" + serviceId + ".xml");
			// A missing file (null stream) or a parse error ends in failure code -1.
			if (is != null) {
				ActionContext serviceContext = parser.parse(is);
				if (requester.callback != null) {
					requester.callback.onResult(serviceContext);
				}
				return;
			}
		} catch (IOException e) {
			ErrorLog.logError("Failed parsing offline service", e);
		}
		if (requester.callback != null) {
			requester.callback.onFailure(new StatusEvent(true,
					-1, "Bundle fetch failed"));
		}
	}
}
