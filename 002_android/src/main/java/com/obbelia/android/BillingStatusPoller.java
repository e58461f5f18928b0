package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.obbelia.android.lib.model.Payment;

/**
 * Asks the server for a payment's status and saves changes through payment.save on the given
 * database.
 */
public class BillingStatusPoller extends HttpPoller
{
	private static final String STATUS = "status";
	private static final String CURRENCY = "currency";
	private static final String COST = "cost";

	private SQLiteDatabase database = null;
	private BillingStatusListener callback = null;
	private Payment payment = null;
	private boolean stopOnFinal;
	private boolean includePrice;

	public BillingStatusPoller(Context context, SQLiteDatabase db)
	{
		super(context);
		this.database = db;

		this.stopOnFinal = false;
		this.includePrice = false;
	}

	/**
	 * One synchronous attempt with no callback.
	 */
	public void poll(Payment payment)
	{
		poll(payment, null, true, 1);
	}

	public void poll(Payment payment, BillingStatusListener callback)
	{
		// Runs in the background with up to 18 attempts. The callback runs on the main thread.
		poll(payment, callback, false, 18);
	}

	public void poll(Payment payment, BillingStatusListener callback, boolean synchronous, int retryCount)
	{
		this.poll(payment, callback, synchronous, retryCount, false);
	}

	public void poll(Payment payment, BillingStatusListener callback, boolean synchronous, int retryCount,
					 boolean includePrice)
	{
		// A null payment sends nothing and never reaches the callback.
		if (payment == null)
		{
			return;
		}
		this.payment = payment;

		this.callback = callback;

		this.includePrice = includePrice;

		// The signature hashes the service id, campaign id, payment id and secret joined without
		// separators. It is sent as the last path segment.
		String sig = hashParams(payment.getServiceId(), payment.getCampaignId(),
														payment.getPaymentId(), payment.getSecret());

		Uri.Builder builder = buildUri("https://a.payments.example/api");
		builder.appendPath("in-app-payments");
		builder.appendPath("confirm");
		builder.appendPath(payment.getServiceId());
		builder.appendPath(payment.getCampaignId());
		builder.appendPath(payment.getPaymentId());
		builder.appendPath(sig);

		// Both timeout values are 5000 ms. execute uses readTimeout as the pause between attempts.
		HttpRequest request = new HttpRequest(builder.build().toString(), null, retryCount, 5000, 5000);
		if (synchronous)
		{
			execute(request);
		}
		else
		{
			start2(request);
		}
	}

	@Override
	protected void handleResponse(HttpResponse2 response) throws IOException
	{
		super.handleResponse(response);

		final int statusKey = payment.getStatus();

		// Local statuses 2 and 3 end the poll. Returning normally counts as success, so execute
		// does not retry.
		if (stopOnFinal && ( statusKey == 2 || statusKey == 3))
		{
			DebugLog.log("Aborting BillingStatusPoller because of local final billing status (" + statusKey + ")");
			return;
		}

		if (!(payment != null && response != null
			  && response.statusCode == HttpURLConnection.HTTP_OK && response.stream != null))
		{
			throw new IOException();
		}
		try
		{
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(response.stream, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					if (parser.getName().equalsIgnoreCase(STATUS))
					{
						String status = parser.nextText();
						// These replies throw, so execute retries while attempts remain.
						if (status.equalsIgnoreCase("SECERR")
							|| status.equalsIgnoreCase("NOREQ")
							|| status.equalsIgnoreCase("NOTCONFIRMED"))
						{
							throw new IOException();
						}
						else if (payment.updateStatus(status))
						{
							payment.save(database);

						}
						// Without includePrice the first status tag ends parsing. This return is
						// the only successful exit.
						if (!includePrice)
						{
							return;
						}

					}
					else if (includePrice)
					{
						if (parser.getName().equalsIgnoreCase(COST))
						{
							String cost = parser.nextText();
							if (!TextUtils.isEmpty(cost))
							{
								payment.setCost(cost);
								payment.save(database);
							}
						}
						else if (parser.getName().equalsIgnoreCase(CURRENCY))
						{
							String currency = parser.nextText();
							if (!TextUtils.isEmpty(currency))
							{
								payment.setCurrency(currency);
								payment.save(database);
							}
						}
					}
				}
				eventType = parser.next();
			}
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Other parse errors are only logged and fall through to the final throw, so they also
			// count as failure.
			Logger.log(e);
		}
		finally
		{
			if (response.stream != null)
			{
				response.stream.close();
			}
		}
		// the response was read to the end without returning early, so the request counts as failed
		throw new IOException();
	}

	@Override
	protected void onResult(HttpResponse2 response)
	{
		try
		{
			// With includePrice, parsing always ends in the final throw, so response.exception is
			// never null. This condition lets the callback still see the saved cost and currency.
			if (this.includePrice || response.exception == null)
			{
				if (this.callback != null && this.payment != null)
				{
					callback.onBillingStatus(payment);
				}
			}

		}
		catch (Exception e)
		{
			Logger.log(e);
		}

	}

	public void setStopOnFinal(boolean stopOnFinal)
	{
		this.stopOnFinal = stopOnFinal;
	}
}
