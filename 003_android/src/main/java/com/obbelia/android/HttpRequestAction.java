/*
 * Sends an HTTP request to a URL built from a base address plus the action's parameters and, for
 * the DCB XML response type, parses the reply into a payment result. Parameters are declared
 * through addParam, filled with device and message data at execute time, appended as query
 * parameters and optionally signed with an MD5 of the parameters plus the app id. All of this
 * state round-trips through toBundle and the Bundle constructor.
 */
package com.obbelia.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obbelia.android.lib.model.ListCallback;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.ServiceConfig;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.HttpStatus;

public final class HttpRequestAction extends HttpTaskBase implements
		Action {
	private Context context;
	private String url;
	private String method;
	private String name;
	private int responseType;
	/**
	 * Keyed by name without regard to case, so "User_Id" and "user_id" are one entry; iteration
	 * follows case-insensitive name order, which fixes both query and signature order.
	 */
	private TreeMap params;
	/**
	 * Set when a "sig" parameter was added; execute then appends an MD5 signature.
	 */
	private boolean signed = false;
	private volatile boolean running;

	public HttpRequestAction(Context context, Bundle bundle) {
		this(context, bundle.getString("com.obbelia.android.bundle.URL"),
				bundle.getString("com.obbelia.android.bundle.METHOD"), bundle
						.getString("com.obbelia.android.bundle.NAME"), bundle
						.getInt("com.obbelia.android.bundle.RESPONSE_TYPE", 1));
		this.signed = bundle.getBoolean(
				"com.obbelia.android.bundle.SIGNATURE", false);
		HashMap paramMap = (HashMap) bundle
				.getSerializable("com.obbelia.android.bundle.PARAMS");
		// Copies the serialized HashMap back into the case-insensitive TreeMap that the other
		// constructor created.
		Iterator iter = paramMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			this.params.put(key, paramMap.get(key));
		}
	}

	@SuppressWarnings("unchecked")
	public HttpRequestAction(Context context, String url, String method,
			String name, int responseType) {
		super(context);
		this.params = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		String str = "New httpAction[" + method + ", " + url + "]";
		this.url = url;
		this.method = method;
		this.context = context;
		this.name = name;
		this.responseType = responseType;
	}

	public void useXmlResponse() {
		responseType = 1;
	}

	public ActionParam getParam(String paramName) {
		return (ActionParam) params.get(paramName);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addParam(ActionParam param) {
		// A "sig" parameter is only a marker: it is never stored, so it never appears in the query
		// or in the signed string.
		if ("sig".equalsIgnoreCase(param.getName())) {
			signed = true;
			return;
		}
		String str = "Added param " + param.getName() + " = "
				+ param.getValue();
		params.put(param.getName(), param);
	}

	@Override
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.URL", url);
		bundle.putString("com.obbelia.android.bundle.METHOD", method);
		bundle.putString("com.obbelia.android.bundle.NAME", name);
		bundle.putString("com.obbelia.android.bundle.TYPE", "http_request");
		bundle.putInt("com.obbelia.android.bundle.RESPONSE_TYPE", responseType);
		bundle.putBoolean("com.obbelia.android.bundle.SIGNATURE", signed);

		// Copied into a plain HashMap for the Bundle; the Bundle constructor puts the entries back
		// into a case-insensitive TreeMap.
		HashMap paramMap = new HashMap(params.size());
		Iterator iter = params.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			paramMap.put(key, params.get(key));
		}
		bundle.putSerializable("com.obbelia.android.bundle.PARAMS", paramMap);
		return bundle;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Fills only a parameter the action declared and left empty, so values given in the XML win
	 * over runtime data; undeclared names are ignored.
	 */
	private void fillParam(String paramName, String value) {
		ActionParam param = (ActionParam) params.get(paramName);
		if ((param != null) && (TextUtils.isEmpty(param.getValue()))) {
			param.setValue(value);
		}
	}

	@Override
	public void execute(ServiceConfig config, Message message,
			ListCallback callback) throws PaymentException {
		try {
			fillParam("network_type", DeviceUtils.getNetworkType(context));
			fillParam("service_id", message.getServiceId());
			fillParam("payment_code", message.getRequestId());
			fillParam("price_code", message.getPriceCode());
			fillParam("product_name", message.getProduct());
			fillParam("service_name", config.getName());
			fillParam("user_id", message.getUserId());
			// The English locale forces a dot separator with two decimals, so a multiplier of 1.5
			// becomes "1.50".
			fillParam("multiplier", String.format(Locale.ENGLISH, "%.2f",
					message.getPriceMultiplier()));
			fillParam("sku", message.getSku());

			Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
			// Empty values are left out of the query; an empty required parameter is also left out
			// and does not stop the request.
			for (ActionParam param : (Collection<ActionParam>) params.values()) {
				String value = param.getValue();
				if (!TextUtils.isEmpty(value)) {
					param.setValue(value);
					uriBuilder.appendQueryParameter(param.getName(), value);
				} else if (param.isRequired()) {
					String debugText = "Required param(" + param.getName()
							+ " left empty.";
				}
			}
			if (signed) {
				String signature = signParams(config);
				uriBuilder.appendQueryParameter("sig", signature);
			}
			Uri builtUri = uriBuilder.build();


			URI uri = URI.create(builtUri.toString());
			this.running = true;
			HttpResult response = executeRequest(new HttpRequestConfig(uri, 1,
					20000, 1, (byte) 0));

			String debugText = "response received, statusCode" + response.statusCode;
			// Only response type 1 (DCB XML) reads the body; any other type, such as 0 from
			// "UNKNOWN", ignores the response.
			switch (responseType) {
				case 1:
					PaymentResponseParser responseParser = new PaymentResponseParser(context,
							config, message);
					try {
						// An error stored on the result is rethrown; if it or parsing is an
						// IOException, it becomes a PaymentException with the "Timeout" message.
						if (response.error != null) {
							throw response.error;
						}
						if ((response.statusCode != HttpStatus.SC_OK) || (response.stream == null)) {
							Logger.debug("Server didn't returned code 200 OK.");
							throw new PaymentException(true, 8,
									"Server didn't returned code 200 OK");
						}
						responseParser.parse(response.stream);
					} catch (IOException exception) {
						throw new PaymentException(true, 8, "Timeout");
					}
			}
			running = false;
		} catch (Throwable thrown) {
			// passes checked exceptions on unchanged
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Concatenates name=value for each non-empty parameter in case-insensitive name order with no
	 * separator, appends the app id and returns the MD5 hex; for example, a=1 and B=2 with app id
	 * X hash "a=1B=2X".
	 */
	private String signParams(ServiceConfig config) {
		StringBuilder paramString = new StringBuilder();
		for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
			ActionParam param = (ActionParam) entry.getValue();
			String paramValue = param.getValue();
			if (!TextUtils.isEmpty(paramValue)) {
				paramString.append(param.getName()).append('=')
						.append(param.getValue());
			}
		}
		paramString.append(config.getAppId());
		String hash = Util.md5Hex(paramString.toString());
		String str = "hashed string: " + paramString.toString();
		str = "hash: " + hash;
		return hash;
	}

	@Override
	public synchronized void abort() {
		if (running)
			super.abort();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
