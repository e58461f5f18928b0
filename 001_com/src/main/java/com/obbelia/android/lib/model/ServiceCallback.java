/*
 * Receives the result of the remote pricing fetch started by ServiceRequester.connect and passes
 * it to the requester's callback. A loaded service goes straight through. An error with one of a
 * fixed set of PaymentException codes is passed on unchanged, while any other error falls back to
 * a service configuration bundled with the app, parsed with the requester's sku. If no bundled
 * file opens or parsing fails, the callback gets a new PaymentException with code -1.
 */
package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.Logger;
import com.obbelia.android.ResponseParser;
import com.obbelia.android.PaymentException;
import com.obbelia.android.ResourceManager;

import java.io.IOException;
import java.io.InputStream;

class ServiceCallback implements FetchResultListener {

	final ServiceRequester requester;
	final Context context;
	final String serviceId;
	final String appId;

	ServiceCallback(ServiceRequester requester, Context context,
			String serviceId, String appId) {
		this.requester = requester;
		this.context = context;
		this.serviceId = serviceId;
		this.appId = appId;
	}

	@Override
	public void onLoaded(ServiceConfig service) {
		// requester.callback is read when the result arrives, so the callback current at that
		// moment receives it.
		if (requester.callback != null) {
			requester.callback.onLoaded(service);
		}
	}

	@Override
	public void onError(IOException exception) {
		if (exception instanceof PaymentException) {
			// these errors are passed on instead of falling back to the offline service
			switch (((PaymentException) exception).getCode()) {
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
					requester.callback.onError(exception);
				}
				return;
			default:
				break;
			}
		}

		// Other PaymentException codes and plain IOExceptions try the bundled file. For service "abc"
		// that is "/xml/abc.xml".
		ResponseParser parser = new ResponseParser(context,
				serviceId, appId);
		parser.setSku(requester.sku);
		try {
			InputStream is = ResourceManager.openResource(context,
					ResourceManager.getResourcePath() + "xml/" + serviceId + ".xml");
			// A null stream, meaning there is no such bundled resource, skips straight to the -1
			// error below.
			if (is != null) {
				try {
					ServiceConfig serviceContext = parser.parse(is);
					if (requester.callback != null) {
						requester.callback.onLoaded(serviceContext);
					}
					return;
				} finally {
					// The stream is closed in finally, even when parsing throws or the callback
					// returns.
					is.close();
				}
			}
		} catch (IOException e) {
			// A parse or read failure is logged and then ends in the same -1 error as a missing
			// file.
			Logger.errorWithThrowable("Failed parsing offline service", e);
		}
		if (requester.callback != null) {
			requester.callback.onError(new PaymentException(true,
					-1, "Bundle fetch failed"));
		}
	}
}
