package com.obbelia.android.lib.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obbelia.android.DebugLog;
import com.obbelia.android.HttpRequest;
import com.obbelia.android.HttpResponse;
import com.obbelia.android.HttpService;
import com.obbelia.android.OfferParser;

import java.io.IOException;

/**
 * Offer list fetcher.
 */
public class OfferFetcher extends HttpService
{
    private Object lock = new Object();
    private ActionContext config;
    private OfferListener listener;
    private String serviceId;
    private Offer[] offers;
    private volatile boolean fetching = false;

    public OfferFetcher(Context context, ActionContext config, String serviceId, OfferListener listener)
    {
        super(context);
        this.config = config;
        this.serviceId = serviceId;
        this.listener = listener;
        offers = null;
    }

    public void fetch()
    {
        DebugLog.debug("OfferFetcher.fetch()");
        synchronized (lock)
        {
            if (offers != null)
            {
                new Handler(Looper.getMainLooper()).post(new OfferFetchTask(this));
            }
            else if (fetching)
            {
                DebugLog.debug("is already fetching...");
            }
            else
            {
                HttpRequest r = new HttpRequest(serviceId);
                executeAsync(r);
                fetching = true;
            }
        }
    }

    @Override
    protected void onResponse(HttpResponse response) throws IOException
    {
        super.onResponse(response);
        Offer[] fetchedOffers = new OfferParser(context, config).parse(response.body);
        response.body.close();

        synchronized (lock)
        {
            if(fetchedOffers != null)
            {
                offers = fetchedOffers;
                fetching = false;
            }
        }
    }

    @Override
    protected void onComplete(HttpResponse e)
    {
        notifyListener();
    }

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
