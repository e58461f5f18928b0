package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.obbelia.android.lib.model.Message;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpStatus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Polls the confirm endpoint for a message's billing status and stores a changed status in the
 * database.
 */
public final class BillingStatusPoller extends HttpTaskBase {
	private static final String CURRENCY = "currency";
	private static final String COST = "cost";

	private SQLiteDatabase database = null;
	private BillingStatusCallback callback = null;
	private Message billing = null;
	private boolean finalized;
	private boolean includePrice;

	public BillingStatusPoller(Context applicationContext,
			SQLiteDatabase database) {
		super(applicationContext);
		this.database = database;
		this.finalized = false;
	}

	public final void pollStatus(Message billing) {
		// Blocks the calling thread for a single attempt with no callback.
		requestStatus(billing, null, true, 1);
	}

	public final void requestStatus(Message billing,
			BillingStatusCallback callback, boolean sync, int retries) {
		if (billing == null) {
			return;
		}
		this.billing = billing;
		this.callback = callback;

		// MD5 hex of serviceId, userId, requestId and appId joined with no separator. appId
		// appears only in this signature, not in the path.
		String sig = decodeParts(billing.getServiceId(),
				billing.getUserId(), billing.getRequestId(),
				billing.getAppId());

		final URI url = URI.create(String.format("%s/%s/%s/%s/%s/%s.xml",
				"https://api.examplepay.example/api", "in-app-payments/confirm",
				billing.getServiceId(), billing.getUserId(),
				billing.getRequestId(), sig));

		// 5000 ms timeout, and 5000 ms between attempts when retries is above 1.
		HttpRequestConfig request = new HttpRequestConfig(url, retries,
				5000, 5000);

		if (sync) {
			executeRequest(request);
		} else {
			executeAsync(request);
		}
	}

	/**
	 * One synchronous attempt with no callback.
	 */
	public void poll(Message payment)
	{
		poll(payment, null, true, 1);
	}

	public void poll(Message payment, BillingStatusCallback callback)
	{
		// Runs in the background with up to 18 attempts. The callback runs on the main thread.
		poll(payment, callback, false, 18);
	}

	public void poll(Message payment, BillingStatusCallback callback, boolean synchronous, int retryCount)
	{
		this.poll(payment, callback, synchronous, retryCount, false);
	}

	public void poll(Message payment, BillingStatusCallback callback, boolean synchronous, int retryCount,
					 boolean includePrice)
	{
		// A null payment sends nothing and never reaches the callback.
		if (payment == null)
		{
			return;
		}
		this.billing = payment;

		this.callback = callback;

		this.includePrice = includePrice;

		// The signature hashes the service id, user id, request id and secret joined without
		// separators. It is sent as the last path segment.
		String sig = decodeParts(payment.getServiceId(), payment.getUserId(),
														payment.getRequestId(), payment.getAppId());

		Uri.Builder builder = Uri.parse("https://a.payments.example/api").buildUpon();
		builder.appendPath("in-app-payments");
		builder.appendPath("confirm");
		builder.appendPath(payment.getServiceId());
		builder.appendPath(payment.getUserId());
		builder.appendPath(payment.getRequestId());
		builder.appendPath(sig);

		// 5000 ms timeout, and 5000 ms between attempts.
		HttpRequestConfig request = new HttpRequestConfig(URI.create(builder.build().toString()), retryCount, 5000, 5000);
		if (synchronous)
		{
			executeRequest(request);
		}
		else
		{
			executeAsync(request);
		}
	}

	@Override
	protected final void onResponse(HttpResult response) throws IOException {
		super.onResponse(response);

		int status = billing.getBillingStatus();

		// statuses 2 and 3 are final; once marked final they are not overwritten
		if (finalized
				&& (status == 2 || status == 3)) {
			return;
		}

		if (billing != null && response != null
				&& response.statusCode == HttpStatus.SC_OK && response.stream != null) {
			try {
				XmlPullParser parser = XmlPullParserFactory.newInstance()
						.newPullParser();
				parser.setInput(response.stream, null);
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() == XmlPullParser.START_TAG
							&& parser.getName().equalsIgnoreCase("status")) {
						String value = parser.nextText();
						// These values throw IOException, so the attempt counts as failed and may
						// be retried. The final failure gives no callback.
						if (value.equalsIgnoreCase("SECERR")
								|| value.equalsIgnoreCase("NOREQ")
								|| value.equalsIgnoreCase("NOTCONFIRMED")) {
							throw new IOException();
						}
						// The database is written only when applyStatusText returns true.
						if (billing.applyStatusText(value)) {
							billing.update(database);
						}
						// Without includePrice the first status element ends parsing. Any later
						// ones are ignored.
						if (!includePrice)
						{
							return;
						}
					}
					else if (includePrice && parser.getEventType() == XmlPullParser.START_TAG)
					{
						if (parser.getName().equalsIgnoreCase(COST))
						{
							String cost = parser.nextText();
							if (!TextUtils.isEmpty(cost))
							{
								billing.setPriceAmount(cost);
								billing.save(database);
							}
						}
						else if (parser.getName().equalsIgnoreCase(CURRENCY))
						{
							String currency = parser.nextText();
							if (!TextUtils.isEmpty(currency))
							{
								billing.setPriceCurrency(currency);
								billing.save(database);
							}
						}
					}
					eventType = parser.next();
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				// Parser errors are logged, then reach the IOException below, so they also fail
				// the attempt.
				Logger.logException(e);
			} finally {
				if (response.stream != null) {
					response.stream.close();
				}
			}
			// xml was not in the expected format
			throw new IOException();
		}
		// A non-200 status or a missing body also fails the attempt.
		throw new IOException();
	}

	@Override
	protected final void onResult(HttpResult response) {
		try {
			// The callback fires only for an error-free result, on the thread that delivers
			// onResult. With includePrice, parsing always ends in the final throw, so the
			// callback still sees the saved cost and currency.
			if ((includePrice || response.error == null) && callback != null && billing != null) {
				callback.onBillingStatus(billing);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * From now on, a message already in status 2 or 3 is left as it is.
	 */
	public final void markFinal() {
		this.finalized = true;
	}

	public void setStopOnFinal(boolean stopOnFinal)
	{
		this.finalized = stopOnFinal;
	}
}
