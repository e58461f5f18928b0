/*
 * Downloads the signed payment-history XML for one service, user and device, and stores any
 * message not already pending in the local SQLite database. fetchHistory builds the URI with
 * SignedUriBuilder and runs it through executeRequest. onResponse parses a 200 body with
 * PaymentParser and saves each new Message. A message counts as known when hasMessage finds its
 * request id.
 */
package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import com.obbelia.android.lib.model.Message;

public final class PaymentHistoryFetcher extends HttpTaskBase {
    private SQLiteDatabase database;
    private String serviceId;
    private String secret;
    private String userId;
    private String androidId;

    public PaymentHistoryFetcher(Context context, String serviceId, String secret, String userId, String androidId, SQLiteDatabase database) {
        super(context);
        this.serviceId = serviceId;
        this.secret = secret;
        this.userId = userId;
        this.androidId = androidId;
        this.database = database;
    }

    /**
     * The timeout goes into the request config rather than the signed query parameters.
     */
    public final void fetchHistory(int timeout) {
        SignedUriBuilder builder = new SignedUriBuilder();
        builder.setScheme("https").setAuthority("api.payments.example").appendPath("api/in-app-payments/history.xml");
        builder.addParam("service_id", serviceId);
        builder.addParam("user_id", userId);
        builder.addParam("android_id", androidId);
        // The secret goes to the builder for signing rather than being added as a query parameter.
        builder.setSecret(secret);
        URI uri = URI.create(builder.build().toString());
        executeRequest(new HttpRequestConfig(uri, 1, timeout, 0));
    }

    @Override
    protected final void onResponse(HttpResult response) throws IOException {
        super.onResponse(response);
        // Any status other than 200 leaves the database untouched.
        if (response.statusCode == 200) {
            // Pending rows are read once before parsing, and this list is not updated while
            // saving. Each parsed message is therefore compared only against rows that were
            // pending before this response.
            List<Message> existingMessages = Message.findPending(database);
            List<Message> messages = new PaymentParser().parseStream(response.stream);

            for (Message message : messages)
                if (!hasMessage(existingMessages, message)) {
                    new StringBuilder("Added: ").append(message.getRequestId()).toString();
                    message.save(database);
                }
        }
    }

    private boolean hasMessage(List<Message> messages, Message message) {
        // TextUtils.equals treats two null request ids as equal, so a message with a null id
        // counts as present whenever a pending row also has a null id.
        for (Message obj : messages)
            if (TextUtils.equals(obj.getRequestId(), message.getRequestId()))
                return true;

        return false;
    }
}
