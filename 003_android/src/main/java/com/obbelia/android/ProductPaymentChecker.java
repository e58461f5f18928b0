/*
 * Asks the payments API whether the user has a confirmed payment for one product and, if so, saves
 * it as a Message in the local database. checkPayments validates the ids, derives the device id
 * and path secret, and sends the request. onResponse then scans the XML for payment elements. It
 * returns normally only after saving a matching payment, and it throws IOException on a bad
 * response or when no confirmed payment is found.
 */
package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;

public final class ProductPaymentChecker extends HttpTaskBase {
    private String serviceId;
    private String userId;
    private SQLiteDatabase database;
    private String productName;
    private String androidId;
    private Context context3;

    public ProductPaymentChecker(Context context, SQLiteDatabase database) {
        super(context);
        this.database = database;
        this.context3 = context;
    }

    public final void checkPayments(String serviceId, String userId, String productName) {
        // Any empty argument stops here, before any field is stored or any request is sent.
        if (TextUtils.isEmpty(serviceId) ||
                TextUtils.isEmpty(productName) ||
                TextUtils.isEmpty(userId)) {
            return;
        }

        this.serviceId = serviceId;
        this.userId = userId;
        this.productName = productName;
        this.androidId = DeviceUtils.getSubscriberOrAndroidId(context3);

        // The secret is derived from the service, device, product and user ids and becomes the
        // last path segment.
        String serviceSecret = decodeParts(serviceId,
                DeviceUtils.getSubscriberOrAndroidId(context3),
                productName,
                userId);
        URI uri = URI.create(String.format("%s/%s/%s/%s/%s/%s.xml",
                "https://api.payments.example/api",
                "in-app-payments/list-by-product",
                serviceId,
                androidId,
                productName,
                serviceSecret));
        executeRequest(new HttpRequestConfig(uri));
    }

    @Override
    protected final void onResponse(HttpResult response) throws IOException {
        super.onResponse(response);

        // A missing response, a status other than 200 or an absent body fails the check before any
        // parsing starts.
        if (response == null || response.statusCode != 200 || response.stream == null) {
            throw new IOException();
        }

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(response.stream, null);

            int eventType;
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                // Element names are matched ignoring case, but the product name and the status
                // must match exactly.
                if (parser.getEventType() == XmlPullParser.START_TAG &&
                        parser.getName().equalsIgnoreCase("payment")) {
                    String productName = parser.getAttributeValue(null, "product_name");
                    String status = parser.getAttributeValue(null, "status");
                    if (this.productName.equals(productName) && "CONFIRMED".equals(status)) {
                        String paymentCode = parser.getAttributeValue(null, "payment_code");
                        // Only the digits before the first 'a' are kept, so a code of 123a45 gives
                        // message code 123. A code that is missing or does not parse throws, and
                        // the generic catch below logs it.
                        long messageCode = Long.valueOf(paymentCode.split("a")[0]);
                        Message message = new MessageBuilder(serviceId, userId, messageCode).withProduct(this.productName, 1).withUserId(androidId).build();
                        message.applyStatusText(status);
                        message.save(database);
                        // Returning here is the only success path, and the finally block still
                        // closes the stream.
                        return;
                    }
                }
                eventType = parser.next();
            }

            response.stream.close();
        }

        catch (IOException e) {
            throw e;
        }

        catch (Exception e) {
            // Failures other than IOException, such as malformed XML or payment codes, are only
            // logged and then fall through to the final IOException.
            Logger.logException(e);
        }

        finally {
            if (response.stream != null) {
                response.stream.close();
            }
        }

        // No confirmed payment for the product was found
        throw new IOException();
    }
}
