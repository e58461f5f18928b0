/*
 * Fetches an offer list over HTTP once and keeps it, so that later fetch calls reuse it instead of
 * requesting again. Each fetch does one of three things: it posts a main-looper task that reports
 * the kept offers, it logs that a request is already running, or it starts a request through the
 * HttpPoller base. handleResponse parses the body into offers, and onResult then clears the busy
 * flag and tells the listener about success or failure. The lock keeps offers and fetching
 * consistent between fetch and the response callbacks.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obbelia.android.Logger;
import com.obbelia.android.HttpRequest;
import com.obbelia.android.HttpResult;
import com.obbelia.android.HttpPoller;
import com.obbelia.android.OfferParser;

import java.io.IOException;

/**
 * Offer list fetcher.
 */
public class OfferFetcher extends HttpPoller
{
    private Object lock = new Object();
    private ServiceConfig config;
    private OfferListener listener;
    private String serviceId;
    private OfferItem[] offers;
    private volatile boolean fetching = false;

    public OfferFetcher(Context context, ServiceConfig config, String serviceId, OfferListener listener)
    {
        super(context);
        this.config = config;
        this.serviceId = serviceId;
        this.listener = listener;
        offers = null;
    }

    public void fetch()
    {
        Logger.debug("OfferFetcher.fetch()");
        synchronized (lock)
        {
            if (offers != null)
            {
                // The listener is called later, on the main thread, through OfferFetchTask. It is
                // not called from inside fetch, so it never runs while the lock is held.
                new Handler(Looper.getMainLooper()).post(new OfferFetchTask(this));
            }
            else if (fetching)
            {
                Logger.debug("is already fetching...");
            }
            else
            {
                start(new HttpRequest(serviceId));
                fetching = true;
            }
        }
    }

    @Override
    protected void handleResponse(HttpResult response) throws IOException
    {
        super.handleResponse(response);
        OfferItem[] fetchedOffers;
        try
        {
            // The stream is closed in the finally block even when parsing throws, and the
            // exception then propagates to the poller.
            fetchedOffers = new OfferParser(context, config).parse(response.stream);
        }
        finally
        {
            response.stream.close();
        }

        synchronized (lock)
        {
            // A null parse result leaves any earlier offers and the busy flag unchanged here.
            // onResult clears the flag either way.
            if(fetchedOffers != null)
            {
                offers = fetchedOffers;
                fetching = false;
            }
        }
    }

    @Override
    protected void onResult(HttpResult response)
    {
        // The fetch has ended, with or without offers: a later fetch may start another.
        synchronized (lock)
        {
            fetching = false;
        }
        notifyListener();
    }

    /**
     * Reports whatever offers are held at the moment of the call. If nothing has been parsed yet,
     * the listener gets onOffersFailed. The method is package-private so that OfferFetchTask can
     * call it.
     */
    final void notifyListener()
    {
        if (listener != null)
        {
            if (offers != null)
            {
                listener.onOffersLoaded(offers);
            }
            else
            {
                listener.onOffersFailed();
            }
        }
    }

}
