package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.DeviceInfo;
import com.obbelia.android.NetworkId;
import com.obbelia.android.ServiceFetcher;
import com.obbelia.android.StatusEvent;

/**
 * Requests the offers for a service, falling back to the offline XML when the online request fails.
 */
public class OfferRequest implements ActionConfig
{

    FetchResultListener listener;
    private String language;

    @Override
    public void setCallback(FetchResultListener callback)
    {
        this.listener = callback;
    }

    @Override
    public void connect(Context context, String serviceId, String variant)
    {

        // If all requirements provided returned existing action config.
        if (Widget.configCached && DeviceInfo.isNetworkUnchanged(context) && DeviceInfo.isSimUnchanged(context))
        {
            if (listener != null)
            {
                listener.onResult(Widget.getCachedConfig(serviceId, variant));
            }
            return;
        }

        // Check for all network requirements are met.
        try
        {
            checkNetwork(context);
        }
        catch (StatusEvent e)
        {
            if (listener != null)
            {
                listener.onFailure(e);
            }
            return;
        }

        final NetworkId cid = DeviceInfo.getNetworkId(context);
        if (cid.mcc == -1 || cid.mnc == -1)
        {
            if (listener != null)
            {
                StatusEvent statusEvent = new StatusEvent(true, -7, "Couldn't detect mcc and/or mnc");
                listener.onFailure(statusEvent);
            }
            return;
        }

        // Initialize the offline XML loader.
        OfflineXmlLoader offlineService = new OfflineXmlLoader(context, serviceId, variant);
        offlineService.setLanguage(language);
        boolean needRefresh = true;
        try
        {
            needRefresh = offlineService.parse(cid.mcc, cid.mnc) == null;
        }
        catch (StatusEvent e)
        {
            needRefresh = true;
        }

        new ServiceFetcher(context, needRefresh).fetch(new OfflineFallbackListener(this, offlineService, cid), serviceId, variant, cid.mcc, cid.mnc, language);
    }

    private void checkNetwork(Context context) throws StatusEvent
    {
        if (DeviceInfo.isAirplaneModeOn(context))
        {
            throw new StatusEvent(true, -72, "Airplane mode is enabled.");
        }

        if (!DeviceInfo.isSimReady(context))
        {
            throw new StatusEvent(true, -71, "No SIM card installed or SIM card isn't ready.");
        }

        if (!DeviceInfo.isRegisteredToNetwork())
        {
            throw new StatusEvent(true, -73, "Device isn't registered to a network.");
        }
    }

    @Override
    public void setPaymentCode(String paymentCode)
    {
        this.language = paymentCode;
    }

}
