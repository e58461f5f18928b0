/*
 * Requests the pricing configuration for a service and operator, optionally narrowed to one SKU,
 * and reports the parsed ServiceConfig or an error to a LoadListener. loadPricing keeps the
 * listener and ids in fields, builds the URL and starts executeAsync. onResponse parses the body
 * with ResponseParser into the result field, and onResult reads it back to notify the listener.
 * These fields are shared between the steps, so one instance serves one request.
 */
package com.obbelia.android;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import com.obbelia.android.lib.model.LoadListener;
import com.obbelia.android.lib.model.ServiceConfig;

public final class PricingFetcher extends HttpTaskBase {
    private LoadListener listener;
    private ServiceConfig result = null;
    private String serviceId;
    private String operatorCode;
    private String sku;
    private boolean sandbox;

    public PricingFetcher(Context context, boolean sandbox) {
        super(context);
        this.sandbox = sandbox;
    }

    public final void loadPricing(LoadListener listener, String serviceId, String operatorCode, int mcc, int mnc, String sku) {
        this.listener = listener;
        this.serviceId = serviceId;
        this.operatorCode = operatorCode;
        this.sku = sku;
        // The value from decodeParts becomes part of the file name in the path, between the
        // service id and the .xml suffix.
        String secret = decodeParts(serviceId, operatorCode);
        Locale locale = context.getResources().getConfiguration().locale;
        // Forms a language_COUNTRY tag; for example, language en and country us give en_US.
        String localeStr = locale.getLanguage().toLowerCase() + "_" + locale.getCountry().toUpperCase();

        URI uri = null;

        // Without a SKU, the sku query parameter is left out entirely instead of being sent empty.
        if (TextUtils.isEmpty(sku)) {
            uri = URI.create(String.format("%s/%s/%s.%s.xml?mcc=%d&mnc=%d&locale=%s&network_type=%s&ua=a&v=%s",
                    "https://api.payments.example/api", "services/8", serviceId, secret, mcc, mnc, localeStr,
                    DeviceUtils.getNetworkType(context), "8.0"));
        } else {
            uri = URI.create(String.format("%s/%s/%s.%s.xml?mcc=%d&mnc=%d&locale=%s&network_type=%s&sku=%s&ua=a&v=%s",
                    "https://api.payments.example/api", "services/8", serviceId, secret, mcc, mnc, localeStr,
                    DeviceUtils.getNetworkType(context), this.sku, "8.0"));
        }

        executeAsync(new HttpRequestConfig(uri));
    }

    @Override
    protected final void onResponse(HttpResult response) throws IOException {
        super.onResponse(response);

        try {
            ResponseParser parser = new ResponseParser(context, serviceId, operatorCode);
            parser.setSku(sku);
            result = parser.parse(response.stream);
        } finally {
            if (response.stream != null) {
                response.stream.close();
            }
        }
    }

    @Override
    protected final void onResult(HttpResult response) {
        try {
            if (result != null && response.error == null && listener != null) {
                listener.onLoaded(result);
            } else {
                listener.onError(response.error);
            }
        } catch (Exception e) {
            Logger.logException(e);
            if (listener != null) {
                listener.onError(new IOException(e.getClass().getName() + ": " + e.getMessage()));
            }
        }
    }
}
