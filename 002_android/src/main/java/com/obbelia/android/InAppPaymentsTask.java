/*
 * Asks the payments server for this device's payments of one product and stores the first
 * confirmed one as a Message in the SQLite database. fetchPayments checks its inputs, keeps the
 * service, user, product and device ids in fields, builds a signed path URL and hands the request
 * to execute. handleResponse later reads those same fields while scanning payment elements in the
 * XML reply.
 */
package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;

public class InAppPaymentsTask extends HttpPoller{
	private String serviceId;
	private String androidId;
	private String userId;
	private String productName;
	private SQLiteDatabase database;

	public InAppPaymentsTask(Context context, SQLiteDatabase database) {
		super(context);
		this.database = database;
	}

	public void fetchPayments(String serviceId, String userId,
			String productName) {
		// Returns without a request if any of the three values is null or empty, so the fields
		// keep their earlier values.
		if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(productName)
				|| TextUtils.isEmpty(userId)) {
			return;
		}

		this.serviceId = serviceId;
		this.userId = userId;

		this.productName = productName;

		this.androidId = DeviceUtils.getAndroidId(context);

		// The signature goes into the last path segment, after the service id, device id and
		// product name.
		String signature = hashParams(serviceId,
				DeviceUtils.getAndroidId(context), productName, userId);

		Uri.Builder builder = buildUri("https://a.payments.example/api");

		builder.appendPath("in-app-payments");
		builder.appendPath("list-by-product");
		builder.appendPath(serviceId);
		builder.appendPath(this.androidId);
		builder.appendPath(productName);
		builder.appendPath(signature);

		HttpRequest request = new HttpRequest(builder.build().toString());
		execute(request);
	}

	@Override
	protected void handleResponse(HttpResult response) throws IOException {
		super.handleResponse(response);

		// A missing response, a non-200 status or an absent body each fail with a bare
		// IOException.
		if (response == null || response.statusCode != HttpURLConnection.HTTP_OK
				|| response.stream == null) {
			throw new IOException();
		}

		try {
			XmlPullParser p = XmlPullParserFactory.newInstance()
					.newPullParser();
			p.setInput(response.stream, null);
			int eventType = p.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (p.getEventType() == XmlPullParser.START_TAG
						&& p.getName().equalsIgnoreCase("payment")) {
					String productName = p.getAttributeValue(null,
							"product_name");
					String status = p.getAttributeValue(null, "status");
					
					// Only the first payment for the requested product with status CONFIRMED is
					// saved; returning here skips the trailing IOException, and the finally block
					// still closes the stream.
					if (this.productName.equals(productName) && "CONFIRMED".equals(status)) {
						String paymentCode = p.getAttributeValue(null,
								"payment_code");
						// The code is cut at its first letter a and the part before it is read as
						// a long, so 123a45 gives 123; a missing attribute or a non-numeric part
						// throws, is logged by the generic catch, and ends in the trailing
						// IOException.
						long payment_code = Long.valueOf(paymentCode.split("a")[0]);
						Message newPayment = new MessageBuilder(serviceId, userId, payment_code).
								withProduct(productName, 1).withUserId(androidId).build();
						newPayment.applyStatusText(status);
						newPayment.save(database);
						return;
					}
				}
				eventType = p.next();
			}

			response.stream.close();
		} catch (IOException e) {
			throw(e);
		} catch (Exception e) {
			Logger.logException(e);
			
		} finally {
			if (response.stream != null) {
				response.stream.close();
			}
		}

		// no confirmed payment for the product was found
		throw new IOException();
	}
}
