package com.obbelia.android.lib.model;

import com.obbelia.android.NetworkId;
import com.obbelia.android.StatusEvent;

import java.io.IOException;

class OfflineFallbackListener implements FetchResultListener
{
    final OfferRequest owner;
    final OfflineXmlLoader offlineLoader;
    final NetworkId networkInfo;

    OfflineFallbackListener(OfferRequest owner, OfflineXmlLoader offlineLoader, NetworkId networkInfo)
    {
        this.owner = owner;
        this.offlineLoader = offlineLoader;
        this.networkInfo = networkInfo;
    }

    @Override
    public void onResult(ActionContext serviceConfig)
    {
        if (owner.listener != null)
        {
            owner.listener.onResult(serviceConfig);

            // Trigger offline XML update on a separate thread.
            new OfflineRefreshThread(this).start();
        }
    }

    @Override
    public void onFailure(IOException exception)
    {
        if (exception instanceof StatusEvent)
        {
            // These codes are reported directly, without the offline fallback.
            boolean breakOffline = false;
            int statusCode = ((StatusEvent) exception).getCode();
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
                    owner.listener.onFailure(exception);
                }
                return;
            }
        }

        ActionContext serviceConfig;
        try
        {
            serviceConfig = offlineLoader.parse(networkInfo.mcc, networkInfo.mnc);

            if(serviceConfig != null)
            {
                if (owner.listener != null)
                {
                    owner.listener.onResult(serviceConfig);
                }
            }
            else
            {
                offlineLoader.lockXml();
                if(owner.listener != null)
                {
                    owner.listener.onFailure(new StatusEvent(true, -2, "Offline xml is not valid or is not exist."));
                }
            }

        }
        catch (StatusEvent e)
        {
            if (owner.listener != null)
            {
                owner.listener.onFailure(e);
            }

        }

    }
}
