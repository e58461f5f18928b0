/*
 * Loads a service's configuration from the server and reports it to a LoadListener.
 * requestServiceConfig keeps the listener, ids and SKU in fields, builds the config URL with
 * device and locale data, and starts the request. handleResponse parses the body into
 * serviceResult. onResult then reads serviceResult and response.error to choose between onLoaded
 * and onError.
 */
package com.obbelia.android;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Locale;

import com.obbelia.android.lib.model.LoadListener;
import com.obbelia.android.lib.model.ServiceConfig;

public class ServiceConfigPoller extends HttpPoller {

	private String serviceId;
	private String appId;
	private String sku;
	private LoadListener listener;
	private boolean extendedTimeout;
	/**
	 * Written by handleResponse and read by onResult; it stays null if parsing throws.
	 */
	private ServiceConfig serviceResult = null;

	public ServiceConfigPoller(Context context, boolean extendedTimeout) {
		super(context);
		this.extendedTimeout = extendedTimeout;
	}

	public void requestServiceConfig(final LoadListener listener,
			String serviceId, String appId, int mcc, int mnc, String sku) {
		this.listener = listener;
		this.serviceId = serviceId;
		this.appId = appId;
		this.sku = sku;
		// The signature of the service id and app id becomes part of the file name, as in
		// serviceId.signature.xml.
		String signature = hashParams(serviceId, appId);

		Locale locale = context.getResources().getConfiguration().locale;
		// The language is lowercased and the country uppercased, so language en and country us
		// give en_US.
		String localeName = locale.getLanguage().toLowerCase() + "_"
				+ locale.getCountry().toUpperCase();

		String brand = Build.BRAND;

		String url;

		if (TextUtils.isEmpty(sku)) {
			Uri.Builder builder = buildUri("https://a.payments.example/api");
			builder.appendPath("services");
			builder.appendPath("8");
			builder.appendPath(serviceId + "." + signature + ".xml");
			builder.appendQueryParameter("mcc", String.valueOf(mcc));
			builder.appendQueryParameter("mnc", String.valueOf(mnc));
			builder.appendQueryParameter("locale", localeName);
			builder.appendQueryParameter("network_type",
					DeviceUtils.getNetworkType(context));
			builder.appendQueryParameter("ua", "a");
			builder.appendQueryParameter("v", "9.0");
			builder.appendQueryParameter("brand", brand);
			url = builder.build().toString();
		} else {
			Uri.Builder builder = buildUri("https://a.payments.example/api");
			builder.appendPath("services");
			builder.appendPath("8");
			builder.appendPath(serviceId + "." + signature + ".xml");
			builder.appendQueryParameter("mcc", String.valueOf(mcc));
			builder.appendQueryParameter("mnc", String.valueOf(mnc));
			builder.appendQueryParameter("locale", localeName);
			builder.appendQueryParameter("network_type",
					DeviceUtils.getNetworkType(context));
			builder.appendQueryParameter("ua", "a");
			builder.appendQueryParameter("v", "9.0");
			builder.appendQueryParameter("brand", brand);
			url = builder.build().toString();
		}

		// Extended mode allows 2 retries with a connect timeout of 11000, normal mode 1 retry with
		// 7000; the read timeout stays at the HttpRequest default of 2000.
		int retry;
		int timeout;
		if (extendedTimeout) {
			retry = 2;
			timeout = 11000;
		} else {
			retry = 1;
			timeout = 7000;
		}

		HttpRequest request = new HttpRequest(url, retry, timeout);
		start(request);
	}

	@Override
	protected void handleResponse(HttpResult response) throws IOException {
		super.handleResponse(response);
		// The stream is closed in finally whether or not parsing throws, and any exception still
		// propagates.
		try {
			ResponseParser serviceParser = new ResponseParser(
					context, serviceId, appId);
			serviceParser.setSku(sku);
			serviceResult = serviceParser.parse(response.stream);
		} finally {
			if (response.stream != null) {
				response.stream.close();
			}
		}
	}

	@Override
	protected void onResult(HttpResult response) {
		try {
			// Success needs a parsed result and no transport exception. Otherwise the listener
			// gets response.error, which is null when only parsing failed.
			if (serviceResult != null && response.error == null && listener != null) {
				listener.onLoaded(serviceResult);
			} else {
				listener.onError(response.error);
			}
		} catch (Exception e) {
			Logger.logException(e);
			if (listener != null) {
				listener.onError(new IOException(e.getClass().getName() + ": "
						+ e.getMessage()));
			} else {
				Logger.warn("SmallServicePoller.onPostExecute(Response) : listener is null");
			}
		}
	}
}
