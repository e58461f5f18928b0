/*
 * Fetches the signed payment history of one service, user and device, and saves the payments that
 * the database does not already list as pending. pollHistory builds and runs the request.
 * handleResponse parses a 200 reply with PaymentParser and compares request ids against
 * Message.findPending.
 */
package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import com.obbelia.android.lib.model.Message;

public class PaymentHistoryPoller extends HttpPoller {

	private String serviceId;
	private String androidId;
	private String userId;
	private String signingKey;
	private SQLiteDatabase database;

	public PaymentHistoryPoller(Context context, String serviceId,
			String signingKey, String userId, String androidId,
			SQLiteDatabase database) {
		super(context);
		this.serviceId = serviceId;
		this.signingKey = signingKey;
		this.userId = userId;
		this.androidId = androidId;
		this.database = database;
	}

	public boolean pollHistory(int timeout) {

		SignedUriBuilder builder = new SignedUriBuilder(
				buildUri("https://api.payments.example/api"));

		builder.appendPath("in-app-payments");
		builder.appendPath("history.xml");

		builder.addParam("service_id", this.serviceId);
		builder.addParam("user_id", this.userId);
		builder.addParam("android_id", this.androidId);
		builder.setSignatureSecret(signingKey);

		HttpRequest request = new HttpRequest(builder.build().toString(), null,
				1, timeout, 0);

		HttpResult response = execute(request);

		// True whenever any response came back, whatever its HTTP status. The value -1 marks the
		// exception form of HttpResult.
		return response != null && response.statusCode != -1;
	}

	@Override
	protected void handleResponse(HttpResult response) throws IOException {
		super.handleResponse(response);

		// Any status other than 200 is only logged with response.error; nothing is written.
		if (response.statusCode == HttpURLConnection.HTTP_OK) {

			List<Message> dbPayments = Message.findPending(database);
			PaymentParser parser = new PaymentParser();

			for (Message payment : parser.parseStream(response.stream)) {
				// A payment is skipped when a pending stored message has the same request id; all
				// others are saved, so a reply with no new ids changes nothing.
				if (!containsPayment(dbPayments, payment)) {
					Logger.debug("Added: " + payment.getRequestId());
					payment.save(database);
				}
			}
		} else {

			Logger.errorWithThrowable("Can't poll payment history",
					response.error);
		}
	}

	private boolean containsPayment(List list, Message payment) {

		for (Object anotherPayment : list) {
			Message other = (Message) anotherPayment;
			// TextUtils.equals treats two null ids as equal, so a payment without an id matches
			// any pending message without an id.
			if (TextUtils.equals(other.getRequestId(), payment.getRequestId())) {
				return true;
			}
		}

		return false;
	}
}
