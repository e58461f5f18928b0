/*
 * Sends one configured HTTP request and, for some response types, reads the next step from the
 * reply. Named params live in a case-insensitive map, filled through the constructors and
 * addParam; the action can be saved to and rebuilt from a Bundle. execute fills still-empty params
 * from the payment, the service config, the device and an optional extra map, sends the non-empty
 * ones (plus an MD5 "sig" when flagged) through the inherited HttpPoller execute, and for types 1
 * and 3 parses the body with ResponseParser. The parsed next action, message and title are then
 * read back through the getters.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.obbelia.android.Action;
import com.obbelia.android.ActionParam;
import com.obbelia.android.HttpPoller;
import com.obbelia.android.Logger;
import com.obbelia.android.DeviceUtils;
import com.obbelia.android.Util;
import com.obbelia.android.HttpRequest;
import com.obbelia.android.HttpResult;
import com.obbelia.android.PaymentException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class HttpRequestAction extends HttpPoller implements Action {

    private String url;
    private String message = null;
    private String title = null;
    /**
     * Stays null until a type 1 or 3 response with status 200 is parsed; the message and title
     * fields follow the same rule.
     */
    private Action result = null;
    private String name;

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public Action getResult() {
        return result;
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    private int responseType;
    private String method;
    /**
     * Keys compare case-insensitively, so "Device_ID" and "device_id" are one entry, and iteration
     * runs in name order, which fixes the order computeSignature concatenates values in.
     */
    private TreeMap params = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    private Context context;
    private boolean signatureRequired = false;
    /**
     * Volatile so cancel, which may be called from another thread, sees the flag set around the
     * request.
     */
    private volatile boolean running;

    /**
     * Expects a bundle shaped like toBundle's output; a missing response type falls back to 1. The
     * saved params are put straight into the map, skipping addParam's "sig" check.
     */
    public HttpRequestAction(Context context, ServiceConfig ctx, Bundle bundle) {
        this(context, ctx, bundle.getString("com.obbelia.android.bundle.URL"),
                bundle.getString("com.obbelia.android.bundle.METHOD"),
                bundle.getString("com.obbelia.android.bundle.NAME"),
                bundle.getInt("com.obbelia.android.bundle.RESPONSE_TYPE", 1));
        signatureRequired = bundle.getBoolean("com.obbelia.android.bundle.SIGNATURE", false);
        HashMap savedParams = (HashMap) bundle.getSerializable("com.obbelia.android.bundle.PARAMS");
        for (Object key : savedParams.keySet()) {
            params.put(key, savedParams.get(key));
        }
    }

    public HttpRequestAction(Context context, ServiceConfig ctx, String url, String method, String name,
            int responseType) {
        super(context);
        Logger.debug("New httpAction[" + method + ", " + url + "]");
        this.url = url;
        this.method = method;
        this.context = context;
        this.name = name;
        this.responseType = responseType;

        // Declares device_id (required) and payment_code with no value so that execute fills them
        // from the device and the payment.
        if (responseType == 3) {
            addParam(new ActionParam("device_id", null, true, null));
            addParam(new ActionParam("payment_code", null, false, null));
        }
    }

    /**
     * Name lookup ignores case; returns null for an unknown name.
     */
    public ActionParam getParam(String key) {
        return (ActionParam) params.get(key);
    }

    /**
     * The step as a card dialog reads it: the params it sends, each name to its pattern ("" for
     * none).
     */
    public FieldsAction toFieldsAction() {
        HashMap fields = new HashMap();
        for (Object o : params.values()) {
            ActionParam p = (ActionParam) o;
            fields.put(p.getName(), p.getPattern() != null ? p.getPattern().pattern() : "");
        }
        return new FieldsAction(name, fields, null, null, null);
    }

    @Override
    public final void addParam(ActionParam param) {
        if ("sig".equalsIgnoreCase(param.getName())) {
            Logger.debug("For this action should be computed signature.");
            signatureRequired = true;
        } else {
            Logger.debug("Added param " + param.getName() + " = " + param.getValue());
            params.put(param.getName(), param);
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.obbelia.android.bundle.URL", url);
        bundle.putString("com.obbelia.android.bundle.METHOD", method);
        bundle.putString("com.obbelia.android.bundle.NAME", name);
        bundle.putString("com.obbelia.android.bundle.TYPE", "http_request");
        bundle.putInt("com.obbelia.android.bundle.RESPONSE_TYPE", responseType);
        bundle.putBoolean("com.obbelia.android.bundle.SIGNATURE", signatureRequired);
        // The restoring constructor copies these entries back into a case-insensitive map.
        HashMap newmap = new HashMap(params.size());
        for (Object key : params.keySet()) {
            newmap.put(key, params.get(key));
        }
        bundle.putSerializable("com.obbelia.android.bundle.PARAMS", newmap);
        return bundle;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Only fills a param that is already declared and still empty, so preset values win and
     * undeclared keys are ignored.
     */
    private void fillParam(String key, String value) {
        ActionParam p = (ActionParam) params.get(key);
        if (p != null && TextUtils.isEmpty(p.getValue())) {
            p.setValue(value);
        }
    }

    @Override
    public void execute(ServiceConfig ctx, Message payment, ListCallback callback) throws PaymentException {
        execute(ctx, payment, null, callback);
    }

    /**
     * Also fills params from the given map (the values the card processor was handed).
     */
    public void execute(ServiceConfig ctx, Message payment, Map fortumoexdata, ListCallback callback) throws PaymentException {
        // rethrows checked exceptions without declaring them
        try {
            // Fill empty params from the payment and the device
            fillParam("network_type", DeviceUtils.getNetworkType(context));
            fillParam("service_id", payment.getServiceId());
            fillParam("payment_code", payment.getRequestId());
            fillParam("price_code", payment.getPriceCode());
            fillParam("product_name", payment.getProduct());
            fillParam("service_name", ctx.getName());
            fillParam("user_id", payment.getUserId());
            // English locale keeps '.' as the decimal mark with two places, e.g. a multiplier of
            // 1.5 becomes "1.50".
            fillParam("multiplier", String.format(Locale.ENGLISH, "%.2f", Double.valueOf(payment.getPriceMultiplier())));
            fillParam("sku", payment.getSku());
            fillParam("device_id", DeviceUtils.getAndroidId(context));
            fillParam("price_amount", payment.getPriceAmount());
            fillParam("price_currency", payment.getPriceCurrency());

            // Runs after the fixed sources, so an extra entry only fills a declared param that is
            // still empty after them.
            if (fortumoexdata != null) {

                for (Object o : fortumoexdata.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    fillParam((String) entry.getKey(), (String) entry.getValue());
                }

            }

            TreeMap map = new TreeMap();

            // Check required params are set
            {
                ActionParam p;

                // Empty params are left out of the request; a required one that is empty only logs
                // a warning and the request is still sent.
                for (Object o : params.values()) {
                    p = (ActionParam) o;
                    String paramValue = p.getValue();
                    if (!TextUtils.isEmpty(paramValue)) {
                        p.setValue(paramValue);
                        map.put(p.getName(), paramValue);
                    } else {
                        if (p.isRequired()) {
                            Logger.warn("Required param(" + p.getName() + " left empty.");
                        }
                    }
                }
            }

            // Computed after all filling, so the hash covers the same non-empty values that go
            // into the request.
            if (signatureRequired) {
                String sig = computeSignature(ctx);
                map.put("sig", sig);
            }

            // prepare http request
            HttpRequest rq = new HttpRequest(url, map, 1, 20 * 1000, 1,
                    this.method);
            // cancel() only takes effect while the request is running
            running = true;
            HttpResult response = execute(rq);
            Logger.debug("response received, statusCode" + response.statusCode);
            String trackDetails = null;
            // Other response types send the request but ignore the reply, leaving result, message
            // and title unchanged.
            if (responseType == 1
                    || responseType == 3) {

                ResponseParser responseParser = new ResponseParser(context, ctx, payment);
                try {
                    // Transport errors and IOExceptions both end as PaymentException code 8.
                    if (response.error != null) {
                        throw response.error;
                    }
                    // A non-200 status or a missing body stream both end as a retry-flagged
                    // PaymentException with code 8.
                    if (response.statusCode == HttpURLConnection.HTTP_OK && response.stream != null) {

                        responseParser.parse(response.stream);
                        trackDetails = responseParser.getTrackDetails();
                        result = responseParser.getNextAction();
                        message = responseParser.getMessage();
                        title = responseParser.getTitle();
                    } else {
                        Logger.error("Server didn't returned code 200 OK.");
                        throw new PaymentException(true, 8,
                                "Server didn't returned code 200 OK");
                    }
                } catch (IOException e) {
                    Logger.debug("Unknown io exception while parsing RESPONSE_"
                            + (responseType == 1 ? "DCB" : "CCB") + "_XML");
                    throw new PaymentException(true, 8, "Timeout");
                }
            }
            // Track details are stored on the payment only when the service's billing type is 4.
            if (!TextUtils.isEmpty(trackDetails)) {
                if (ctx.getBillingType() == 4) {
                    payment.setTrackDetails(trackDetails);
                }
            }
            running = false;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Joins name=value for each non-empty param in case-insensitive name order with no separators,
     * appends the app id and returns the MD5 hex digest. Example: params a=1 and B=2 with app id X
     * hash the string "a=1B=2X".
     */
    private String computeSignature(ServiceConfig ctx) {
        StringBuilder dataToDigest = new StringBuilder();
        // Compute signature!
        for (Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            ActionParam p = (ActionParam) entry.getValue();
            if (!TextUtils.isEmpty(p.getValue())) {
                dataToDigest.append(p.getName()).append('=').append(p.getValue());
            }
        }
        dataToDigest.append(ctx.getAppId());
        String hash = Util.md5Hex(dataToDigest.toString());
        Logger.debug("hash: " + hash);
        return hash;
    }

    @Override
    public synchronized void cancel() {
        if (running) {
            super.cancel();
        }
    }

    /**
     * The cast to T is unchecked and erased, so any throwable, checked or not, is rethrown
     * unchanged; the RuntimeException return type only lets callers write "throw sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
