package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.DeviceUtils;
import com.obbelia.android.MccMnc;
import com.obbelia.android.PricingFetcher;
import com.obbelia.android.PaymentException;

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
        if (Widget.enabled && DeviceUtils.isTablet(context) && DeviceUtils.isNetworkConnected(context))
        {
            if (listener != null)
            {
                listener.onLoaded(Widget.createService(serviceId, variant));
            }
            return;
        }

        // Check for all network requirements are met.
        try
        {
            checkNetwork(context);
        }
        catch (PaymentException e)
        {
            if (listener != null)
            {
                listener.onError(e);
            }
            return;
        }

        final MccMnc cid = DeviceUtils.getMccMnc(context);
        if (cid.mcc == -1 || cid.mnc == -1)
        {
            if (listener != null)
            {
                PaymentException statusEvent = new PaymentException(true, -7, "Couldn't detect mcc and/or mnc");
                listener.onError(statusEvent);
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
        catch (PaymentException e)
        {
            needRefresh = true;
        }

        new PricingFetcher(context, needRefresh).loadPricing(new OfflineFallbackListener(this, offlineService, cid), serviceId, variant, cid.mcc, cid.mnc, language);
    }

    private void checkNetwork(Context context) throws PaymentException
    {
        if (DeviceUtils.isAirplaneModeOn(context))
        {
            throw new PaymentException(true, -72, "Airplane mode is enabled.");
        }

        if (!DeviceUtils.hasSimCard(context))
        {
            throw new PaymentException(true, -71, "No SIM card installed or SIM card isn't ready.");
        }

        if (!DeviceUtils.isInService())
        {
            throw new PaymentException(true, -73, "Device isn't registered to a network.");
        }
    }

    @Override
    public void setPaymentCode(String paymentCode)
    {
        this.language = paymentCode;
    }

}
