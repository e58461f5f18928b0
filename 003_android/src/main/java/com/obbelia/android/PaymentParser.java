/*
 * Turns an XML stream of payment elements into Message objects, one per payment start tag, in
 * document order. parseStream sets up a pull parser and hands it to readDocument. IOException
 * passes through, and any other failure becomes PaymentException with code -5. Every value is
 * taken from the payment element's attributes, and its child elements are not read.
 */
package com.obbelia.android;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class PaymentParser {
    /**
     * Parses the payment messages from the XML bound to the specified input stream.
     * 
     * @param stream
     *            the input stream.
     */
    public static List<Message> parseStream(InputStream stream) throws IOException {
        try {
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(stream, null);
            return readDocument(parser);
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new PaymentException(false, -5, 
                        new StringBuilder("reason: ").append(e.getMessage()).toString());
            }
        }
    }

    private static List<Message> readDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
        Logger.debug("readDocument");
        List<Message> messages = new ArrayList<Message>();
        String creditName;
        String creditAmount;
        // Created per call, so each parse has its own formatter. Timestamps must have the form
        // year-month-day hour:minute and are read in the default time zone. Locale.US fixes how
        // digits are parsed.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        int event;
        event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            // A payment tag is matched at any depth and in any letter case. Other elements are
            // passed over by the same event loop.
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("payment")) {
                    final String cost = parser.getAttributeValue(null, "cost");
                    final String currency = parser.getAttributeValue(null, "currency");
                    creditName = parser.getAttributeValue(null, "credit_name");
                    creditAmount = parser.getAttributeValue(null, "credit_amount");
                    final String serviceId = parser.getAttributeValue(null, "service_id");
                    String paymentStatus = parser.getAttributeValue(null, "status");
                    String paymentCode = parser.getAttributeValue(null, "payment_code");
                    String userId = parser.getAttributeValue(null, "user_id");
                    String sku = parser.getAttributeValue(null, "sku");
                    String productName = parser.getAttributeValue(null, "product_name");
                    // The current time is kept when the timestamp text does not match the pattern.
                    Date date = new Date();
                    try {
                        date = sdf.parse(parser.getAttributeValue(null, "timestamp"));
                    } catch (ParseException e) {
                        new StringBuilder().append("Can't parse date: ").append(parser.getAttributeValue(null, "timestamp")); //$NON-NLS-1$
                    }
                    // billing status 2 for confirmed payments, 1 otherwise
                    int billingStatus = 1;
                    // The comparison is made on the constant, so a missing status gives 1.
                    // "confirmed" and "Confirmed" also count as confirmed.
                    if ("CONFIRMED".equalsIgnoreCase(paymentStatus)) {
                        billingStatus = 2;
                    }

                    // The timestamp is passed as milliseconds since the epoch. A payment with no
                    // parsable timestamp gets the time of parsing.
                    MessageBuilder builder = new MessageBuilder(serviceId, "unknown", date.getTime());
                    builder.withCredit(cost, currency, creditAmount, creditName, sku);
                    builder.withProduct(productName, 0);
                    builder.withUserId(userId);
                    Message msg = builder.build();
                    // The payment_code attribute becomes the request id. It and the billing status
                    // are set on the built message, not through the builder.
                    msg.setRequestId(paymentCode);
                    msg.setBillingStatus(billingStatus);
                    messages.add(msg);
                }
            }
            event = parser.next();
        }
        return messages;
    }
}
