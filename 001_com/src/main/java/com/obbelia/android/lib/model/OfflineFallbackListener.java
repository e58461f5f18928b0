/*
 * Sits between the pricing fetch and the OfferRequest's listener. A loaded config is passed on and
 * starts a background refresh of the offline XML. An error is either passed straight through or
 * replaced by a config parsed from the offline XML. When that parse gives no config, the XML is
 * locked and error -2 is reported. A parse exception is reported as it is.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.MccMnc;
import com.obbelia.android.PaymentException;

import java.io.IOException;

class OfflineFallbackListener implements FetchResultListener
{
    final OfferRequest owner;
    final OfflineXmlLoader offlineLoader;
    final MccMnc networkInfo;

    OfflineFallbackListener(OfferRequest owner, OfflineXmlLoader offlineLoader, MccMnc networkInfo)
    {
        this.owner = owner;
        this.offlineLoader = offlineLoader;
        this.networkInfo = networkInfo;
    }

    @Override
    public void onLoaded(ServiceConfig serviceConfig)
    {
        // With no listener to report to, the refresh thread is not started either.
        if (owner.listener != null)
        {
            owner.listener.onLoaded(serviceConfig);

            // Trigger offline XML update on a separate thread.
            new OfflineRefreshThread(this).start();
        }
    }

    @Override
    public void onError(IOException exception)
    {
        if (exception instanceof PaymentException)
        {
            // These codes are reported directly, without the offline fallback.
            boolean breakOffline = false;
            int statusCode = ((PaymentException) exception).getCode();
            // The listed codes end the request with the original error. Any other code, and any
            // IOException that is not a PaymentException, goes on to the offline XML.
            switch (statusCode)
            {
            case -9:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 31:
            case 32:
            case 51:
            case 71:
            case 72:
                breakOffline = true;
                break;
            }
            if (breakOffline)
            {
                if (owner.listener != null)
                {
                    owner.listener.onError(exception);
                }
                return;
            }
        }

        ServiceConfig serviceConfig;
        try
        {
            serviceConfig = offlineLoader.parse(networkInfo.mcc, networkInfo.mnc);

            if(serviceConfig != null)
            {
                if (owner.listener != null)
                {
                    owner.listener.onLoaded(serviceConfig);
                }
            }
            else
            {
                // After locking, parse returns null at once until a successful download in
                // handleResponse deletes the lock file.
                offlineLoader.lockXml();
                if(owner.listener != null)
                {
                    owner.listener.onError(new PaymentException(true, -2, "Offline xml is not valid or is not exist."));
                }
            }

        }
        catch (PaymentException e)
        {
            if (owner.listener != null)
            {
                owner.listener.onError(e);
            }

        }

    }
}
