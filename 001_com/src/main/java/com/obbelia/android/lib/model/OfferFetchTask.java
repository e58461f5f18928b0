/*
 * Runnable posted to the main looper so that OfferFetcher reports its kept offers there.
 */
package com.obbelia.android.lib.model;

class OfferFetchTask implements Runnable
{
    final OfferFetcher fetcher;

    OfferFetchTask(OfferFetcher fetcher)
    {
        this.fetcher = fetcher;
    }

    @Override
    public void run()
    {
        fetcher.notifyListener();
    }
}
