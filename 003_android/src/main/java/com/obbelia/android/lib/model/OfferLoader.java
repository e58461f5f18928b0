package com.obbelia.android.lib.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obbelia.android.HttpRequestConfig;
import com.obbelia.android.HttpResult;
import com.obbelia.android.HttpTaskBase;
import com.obbelia.android.OfferParser;

import java.io.IOException;
import java.net.URI;

/**
 * Task for loading offers from the given URI.
 */
public final class OfferLoader extends HttpTaskBase {

	private ServiceConfig service;
	private Object lock = new Object();
	private PriceListener listener;

	private volatile boolean loading = false;
	private OfferItem[] offers;
	private URI uri;

	public OfferLoader(Context ctx, ServiceConfig service, URI uri, PriceListener listener) {
		super(ctx);

		this.service = service;
		this.uri = uri;
		this.listener = listener;
		this.offers = null;
	}

	/**
	 * Cached offers are delivered through the main looper, so the listener is always called later,
	 * never inside load(). Otherwise one request starts, and the loading flag blocks a second
	 * while it runs.
	 */
	public void load() {
		synchronized (lock) {
			if (offers != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						notifyListener();
					}
				});
			} else if (!loading) {
				executeAsync(new HttpRequestConfig(uri));
				loading = true;
			}
		}
	}

	@Override
	protected void onResponse(HttpResult response) throws IOException {
		super.onResponse(response);

		OfferParser parser = new OfferParser(context, service);
		try {
			OfferItem[] results = parser.parse(response.stream);

			synchronized (lock) {
				if (results != null) {
					offers = results;
					loading = false;
				}
			}
		} finally {
			response.stream.close();
		}
	}

	@Override
	protected void onResult(HttpResult response) {
		// The request has ended, with offers or without them, so a later load() may try again.
		loading = false;
		notifyListener();
	}

	/**
	 * Reports offers when present, otherwise calls onComplete.
	 */
	void notifyListener() {
		if (listener != null) {
			if (offers != null) {
				listener.onPricesLoaded(offers);
			} else {
				listener.onComplete();
			}
		}
	}
}
