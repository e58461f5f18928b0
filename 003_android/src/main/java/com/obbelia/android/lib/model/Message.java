package com.obbelia.android.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.obbelia.android.DeviceUtils;
import com.obbelia.android.Obbelia;
import com.obbelia.android.Logger;
import com.obbelia.android.PaymentResponse;
import com.obbelia.android.Util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Class for representing SMS messages and offer purchases.
 */
public final class Message {
    /**
     * Payment codes are the hash value reduced modulo 100000, so they fit in five decimal digits.
     */
    private static BigInteger MODULUS = new BigInteger("100000");

    /**
     * -1 marks a message not yet inserted; save() inserts while it is -1 and updates otherwise.
     */
    private long rowId = -1;
    String shortcode = null;
    String keyword = null;
    String product = null;
    String sku = null;
    int productType = 0;
    String serviceId = null;
    String serviceName = null;

    String priceCode = null;
    String userId = null;
    String appId = null;
    private int billingStatus = 0;
    long createdAt = 0;
    double priceMultiplier = 1;

    String optinShortcode = null;
    String optinKeyword = null;
    int optinStatus = 0;
    String optinMtPattern = null;
    String optinMoPattern = null;

    String priceAmount;
    String priceCurrency;
    String creditAmount;
    String creditName;

    String confirmPattern;
    String failedPattern;
    private String requestId;
    private String trackDetails;

    /**
     * Requires non-empty serviceId, appId and userId; only the first missing one is logged.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(serviceId)) {
            Logger.error("serviceId missing from Message");
            return false;
        }

        if (TextUtils.isEmpty(appId)) {
            Logger.error("appId missing from Message");
            return false;
        }

        if (TextUtils.isEmpty(userId)) {
            Logger.error("userId missing from Message");
            return false;
        }

        return true;
    }

    public long getRowId() {
        return rowId;
    }

    public String getShortcode() {
        return shortcode;
    }

    public String getProduct() {
        return product;
    }

    public int getProductType() {
        return productType;
    }

    public int getBillingStatus() {
        return billingStatus;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getPriceCode() {
        return priceCode;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }

    public int getOptinStatus() {
        return optinStatus;
    }

    public String getOptinMtPattern() {
        return optinMtPattern;
    }

    protected void resetOptinStatus() {
        this.optinStatus = 0;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getCreditName() {
        return creditName;
    }

    protected void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    protected void setCreditAmount(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public String getPriceAmount() {
        return priceAmount;
    }

    public void setPriceAmount(String priceAmount) {
        this.priceAmount = priceAmount;
    }

    public void setBillingStatus(int billingStatus) {
        this.billingStatus = billingStatus;
    }

    /**
     * Space-separated summary; null fields print as "null", as do empty sku and product. A price
     * multiplier of 1.25 adds " m125".
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append(keyword);
        sb.append(" ");
        sb.append(serviceId);
        sb.append(" ");
        sb.append(userId);
        sb.append(" ");
        sb.append(TextUtils.isEmpty(sku) ? "null" : sku);
        sb.append(" ");
        sb.append(TextUtils.isEmpty(product) ? "null" : product);
        sb.append(" ");
        sb.append(requestId);
        sb.append(" ");
        sb.append(priceCode);
        if (priceMultiplier != 1) {
            sb.append(" m");
            sb.append(Math.round(100 * priceMultiplier));
        }
        return sb.toString();
    }

    /**
     * Rows with a price amount and status 2 or 1, newest first.
     */
    public static List findPending(SQLiteDatabase database) {
        String selection = "price_amount IS NOT NULL AND " + "(billing_status = ? OR "
                + "billing_status = ?)";
        String[] selectionArgs = {String.valueOf(2),
                String.valueOf(1)};
        return queryMessages(database, selection, selectionArgs, "created_at DESC");
    }

    /**
     * Only status 1 (set for NOTCONFIRMED), in database order.
     */
    public static List findAwaitingConfirmation(SQLiteDatabase database) {
        String selection = "billing_status = ?";
        String[] selectionArgs = {String.valueOf(1)};
        return queryMessages(database, selection, selectionArgs, null);
    }

    public static Message findById(SQLiteDatabase database, long rowId) {
        String selection = "id = ?";
        String[] selectionArgs = {String.valueOf(rowId)};
        List result = queryMessages(database, selection, selectionArgs, null);
        if (result.size() > 0) {
            return (Message) result.get(0);
        }

        return null;
    }

    public static Message findByProduct(SQLiteDatabase database, String serviceId, String product) {
        // Sanitized the same way as MessageBuilder.withProduct, so the lookup matches the stored
        // value.
        String safeProduct = Util.sanitize(product);
        String selection = "product = ? AND product_type = ? AND service_id = ?";
        String[] selectionArgs = {safeProduct, String.valueOf(1), serviceId};
        // query() takes no limit argument here, so LIMIT 1 is appended to the ORDER BY clause to
        // fetch only the newest row.
        String sortOrder = "created_at DESC LIMIT 1";
        List result = queryMessages(database, selection, selectionArgs, sortOrder);
        if (result.size() > 0) {
            return (Message) result.get(0);
        }

        return null;
    }

    private static List queryMessages(SQLiteDatabase database, String selection,
            String[] selectionArgs, String sortOrder) {
        // A closed database yields an empty list rather than an error.
        if (!database.isOpen()) {
            return Collections.emptyList();
        }

        List result = new ArrayList();
        // Column order must match the cursor indices read below.
        String[] projection = {"id", "service_id", "app_id", "user_id", "shortcode", "keyword",
                "pricecode", "product", "service_name", "billing_status", "optin_status",
                "optin_keyword", "optin_mtpattern", "optin_mopattern", "optin_shortcode",
                "created_at", "updated_at", "product_type",
                "credit_name", "credit_amount", "price_currency", "price_amount",
                "confirm_pattern", "failed_pattern", "sku", "request_id"};

        try {
            Cursor cursor = database.query("messages", projection, selection, selectionArgs, null,
                    null, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Message message = new Message();
                    message.rowId = cursor.getLong(0);
                    message.serviceId = cursor.getString(1);
                    message.appId = cursor.getString(2);
                    message.userId = cursor.getString(3);
                    message.shortcode = cursor.getString(4);
                    message.keyword = cursor.getString(5);
                    message.priceCode = cursor.getString(6);
                    message.product = cursor.getString(7);
                    message.serviceName = cursor.getString(8);
                    message.billingStatus = cursor.getInt(9);
                    message.optinStatus = cursor.getInt(10);
                    message.optinKeyword = cursor.getString(11);
                    message.optinMtPattern = cursor.getString(12);
                    message.optinMoPattern = cursor.getString(13);
                    message.optinShortcode = cursor.getString(14);
                    message.createdAt = cursor.getLong(15);
                    // updated_at is read and discarded; it stays in the projection so the later
                    // indices line up.
                    cursor.getLong(16);
                    message.productType = cursor.getInt(17);
                    message.creditName = cursor.getString(18);
                    message.creditAmount = cursor.getString(19);
                    message.priceCurrency = cursor.getString(20);
                    message.priceAmount = cursor.getString(21);
                    message.confirmPattern = cursor.getString(22);
                    message.failedPattern = cursor.getString(23);
                    message.sku = cursor.getString(24);
                    message.requestId = cursor.getString(25);
                    // Rows without a stored request id get createdAt + "a" + rowId, e.g. 500 and 7
                    // give "500a7"; save() derives the same value after insert.
                    if (TextUtils.isEmpty(message.requestId)) {
                        message.requestId = String.valueOf(message.createdAt) + "a"
                                + message.rowId;
                    }
                    result.add(message);
                }
                cursor.close();
            }
        } catch (Exception e) {}

        // Any query or read error is swallowed; rows read before it are still returned.
        return result;
    }

    private boolean hasRowId() {
        return rowId != -1;
    }

    public boolean save(SQLiteDatabase database) {
        if (!database.isOpen()) {
            return false;
        }

        boolean success = false;

        // New rows are inserted with every column; updated_at takes the current time.
        if (!hasRowId()) {
            ContentValues dataSet = new ContentValues();
            dataSet.put("service_id", serviceId);
            dataSet.put("app_id", appId);
            dataSet.put("user_id", userId);
            dataSet.put("shortcode", shortcode);
            dataSet.put("keyword", keyword);
            dataSet.put("pricecode", priceCode);
            dataSet.put("product", product);
            dataSet.put("service_name", serviceName);
            dataSet.put("billing_status", billingStatus);
            dataSet.put("optin_status", optinStatus);
            dataSet.put("optin_keyword", optinKeyword);
            dataSet.put("optin_shortcode", optinShortcode);
            dataSet.put("optin_mtpattern", optinMtPattern);
            dataSet.put("optin_mopattern", optinMoPattern);
            dataSet.put("created_at", createdAt);
            dataSet.put("updated_at", System.currentTimeMillis());
            dataSet.put("product_type", productType);
            dataSet.put("credit_name", creditName);
            dataSet.put("credit_amount", creditAmount);
            dataSet.put("price_currency", priceCurrency);
            dataSet.put("price_amount", priceAmount);
            dataSet.put("confirm_pattern", confirmPattern);
            dataSet.put("failed_pattern", failedPattern);
            dataSet.put("sku", sku);
            dataSet.put("request_id", requestId);

            // SQLiteDatabase.insert returns -1 on failure, which leaves hasRowId() false and
            // save() returning false.
            rowId = database.insert("messages", null, dataSet);

            // The fallback request id is kept in memory only; the row's request_id stays empty and
            // queryMessages rebuilds the same value from created_at and id.
            if (TextUtils.isEmpty(requestId)) {
                requestId = String.valueOf(createdAt) + "a" + rowId;
            }
            success = hasRowId();
        } else {
            success = update(database);
        }

        return success;
    }

    /**
     * Rewrites every column but request_id on the row with this id; returns false if the database
     * is closed or no row matched.
     */
    public boolean update(SQLiteDatabase database) {
        if (!database.isOpen()) {
            return false;
        }

        ContentValues dataSet = new ContentValues();
        dataSet.put("updated_at", System.currentTimeMillis());
        dataSet.put("service_id", serviceId);
        dataSet.put("app_id", appId);
        dataSet.put("user_id", userId);
        dataSet.put("shortcode", shortcode);
        dataSet.put("keyword", keyword);
        dataSet.put("pricecode", priceCode);
        dataSet.put("product", product);
        dataSet.put("service_name", serviceName);
        dataSet.put("billing_status", billingStatus);
        dataSet.put("optin_status", optinStatus);
        dataSet.put("optin_keyword", optinKeyword);
        dataSet.put("optin_shortcode", optinShortcode);
        dataSet.put("optin_mtpattern", optinMtPattern);
        dataSet.put("optin_mopattern", optinMoPattern);
        dataSet.put("created_at", createdAt);
        dataSet.put("updated_at", System.currentTimeMillis());
        dataSet.put("product_type", productType);
        dataSet.put("credit_name", creditName);
        dataSet.put("credit_amount", creditAmount);
        dataSet.put("price_currency", priceCurrency);
        dataSet.put("price_amount", priceAmount);
        dataSet.put("confirm_pattern", confirmPattern);
        dataSet.put("failed_pattern", failedPattern);
        dataSet.put("sku", sku);

        int rowsAffected = database.update("messages", dataSet, "id = ?",
                new String[] {String.valueOf(rowId)});
        if (rowsAffected > 0) {
            return true;
        }

        return false;
    }

    /**
     * Acts only for opt-in status 1 or 3. The reply is optinKeyword unless optinMoPattern finds a
     * match in the received text, in which case the matched text is sent; an invalid pattern falls
     * back to the keyword. Status becomes 2 but is not saved here.
     */
    public void handleMoMessage(String receivedText) {
        if (optinStatus == 1 || optinStatus == 3) {
            String reply = optinKeyword;
            if (!TextUtils.isEmpty(optinMoPattern)) {
                try {
                    Pattern pattern = Pattern.compile(optinMoPattern);
                    Matcher matcher = pattern.matcher(receivedText);
                    if (matcher.find()) {
                        reply = matcher.group();
                    }
                } catch (PatternSyntaxException e) {
                } catch (Exception e) {
                }
            }

            Util.sendSms(optinShortcode, reply, null);
            optinStatus = 2;
        }
    }

    public boolean applyStatusText(String statusText) {
        // Statuses 2 and 3 are final and never overwritten. Matching is case-insensitive; unknown
        // text changes nothing and returns false. statusText must not be null.
        if (billingStatus == 2 || billingStatus == 3) {
            return false;
        } else if (statusText.equalsIgnoreCase("CONFIRMED")) {
            billingStatus = 2;
            return true;
        } else if (statusText.equalsIgnoreCase("BILLFAIL")) {
            billingStatus = 3;
            return true;
        } else if (statusText.equalsIgnoreCase("NOTCONFIRMED")) {
            billingStatus = 1;
            return true;
        }

        return false;
    }

    private Object broadcastLock = new Object();
    private int lastBroadcastStatus = -1;

    public void broadcastStatus(Context ctx) {
        if (!Obbelia.isPaymentBroadcastEnabled(ctx)) {
            return;
        }

        // The lock and lastBroadcastStatus make repeated calls with an unchanged status send
        // nothing, even across threads.
        synchronized (broadcastLock) {
            if (lastBroadcastStatus != billingStatus) {
                SharedPreferences prefs = ctx.getSharedPreferences("com.obbelia.android.PREFS",
                        Context.MODE_PRIVATE);
                String broadcastPermission = prefs.getString("broadcast_permission", "");
                Intent broadcastIntent = new Intent("com.obbelia.android.PAYMENT_STATUS_CHANGED");
                Bundle broadcastIntentExtras = new Bundle();
                broadcastIntentExtras.putInt("billing_status", billingStatus);
                broadcastIntentExtras.putString("credit_amount", creditAmount);
                broadcastIntentExtras.putString("credit_name", creditName);
                broadcastIntentExtras.putString("message_id", String.valueOf(rowId));
                broadcastIntentExtras.putString("payment_code", requestId);
                broadcastIntentExtras.putString("price_amount", priceAmount);
                broadcastIntentExtras.putString("price_currency", priceCurrency);
                broadcastIntentExtras.putString("product_name", product);
                broadcastIntentExtras.putString("sku", sku);
                broadcastIntentExtras.putString("service_id", serviceId);
                broadcastIntentExtras.putString("user_id", userId);
                broadcastIntent.putExtras(broadcastIntentExtras);
                // Without a stored permission the intent is limited to this app's package.
                restrictToOwnPackage(ctx, broadcastIntent, broadcastPermission);
                ctx.sendOrderedBroadcast(broadcastIntent, broadcastPermission);
                lastBroadcastStatus = billingStatus;
            }
        }
    }

    /**
     * Broadcasts a status that has no stored message: message_id is "-1", the user id comes from
     * the device, and repeated calls are not deduplicated.
     */
    public static void broadcastBillingStatus(Context ctx, int billingStatus, String serviceId,
            String productName) {
        if (!Obbelia.isPaymentBroadcastEnabled(ctx)) {
            return;
        }

        SharedPreferences prefs = ctx.getSharedPreferences("com.obbelia.android.PREFS",
                Context.MODE_PRIVATE);
        String broadcastPermission = prefs.getString("broadcast_permission", "");
        Intent broadcastIntent = new Intent("com.obbelia.android.PAYMENT_STATUS_CHANGED");
        Bundle broadcastIntentExtras = new Bundle();
        broadcastIntentExtras.putInt("billing_status", billingStatus);
        broadcastIntentExtras.putString("message_id", String.valueOf(-1));
        broadcastIntentExtras.putString("product_name", productName);
        broadcastIntentExtras.putString("service_id", serviceId);
        broadcastIntentExtras.putString("user_id", DeviceUtils.getSubscriberOrAndroidId(ctx));
        broadcastIntent.putExtras(broadcastIntentExtras);
        restrictToOwnPackage(ctx, broadcastIntent, broadcastPermission);
        ctx.sendOrderedBroadcast(broadcastIntent, broadcastPermission);
    }

    private static void restrictToOwnPackage(Context ctx, Intent intent, String permission) {
        if (TextUtils.isEmpty(permission)) {
            intent.setPackage(ctx.getPackageName());
        }
    }

    /**
     * Five-digit code: a remainder of 42 is padded to "00042". The remainder is below 100000, so
     * it never exceeds five digits.
     */
    public String generatePaymentCode() {
        String code =
                Util.md5(serviceId + userId + requestId + appId).mod(Message.MODULUS).toString(10);
        while (code.length() < 5) {
            code = "0" + code;
        }

        return code;
    }

    /**
     * Same scheme with priceCode added to the hash input and an "e" prefix, e.g. "e00042".
     */
    public String generateSecondaryCode() {
        String code = Util.md5(serviceId + userId + requestId + priceCode + appId).mod(
                Message.MODULUS).toString(10);
        while (code.length() < 5) {
            code = "0" + code;
        }
        return "e" + code;
    }

    public PaymentResponse toPaymentResponse() {
        return new PaymentResponse(this);
    }

    public String getConfirmPattern() {
        return confirmPattern;
    }

    public String getFailedPattern() {
        return failedPattern;
    }

    public String getSku() {
        return sku;
    }

    public double getPriceMultiplier() {
        return priceMultiplier;
    }

    /**
     * What a card step's reply gave to track the payment by; kept with the payment in memory.
     */
    public void setTrackDetails(String trackDetails) {
        this.trackDetails = trackDetails;
    }
}
