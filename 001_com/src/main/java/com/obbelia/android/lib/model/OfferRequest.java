/*
 * Resolves the service configuration through one of three paths and reports it to the
 * FetchResultListener given to setCallback. When Widget.enabled is set on a network-connected
 * tablet, a service built by Widget is returned at once. Otherwise the device must pass the
 * airplane-mode, SIM and network-registration checks and must report a country and network code.
 * The offline XML is parsed first, only to decide whether the pricing fetch should refresh. The
 * fetch result then passes through OfflineFallbackListener, which can fall back to that same XML.
 */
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

    /**
     * Package-private so that OfflineFallbackListener can forward results through it. It may be
     * null, and every report checks for that.
     */
    FetchResultListener listener;
    private String sku;

    @Override
    public void setCallback(FetchResultListener callback)
    {
        this.listener = callback;
    }

    @Override
    public void connect(Context context, String serviceId, String appId)
    {

        // If all requirements provided returned existing action config.
        if (Widget.enabled && DeviceUtils.isTablet(context) && DeviceUtils.isNetworkConnected(context))
        {
            if (listener != null)
            {
                listener.onLoaded(Widget.createService(serviceId, appId));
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

        final MccMnc mccMnc = DeviceUtils.getMccMnc(context);
        if (mccMnc.mcc == -1 || mccMnc.mnc == -1)
        {
            if (listener != null)
            {
                listener.onError(new PaymentException(true, -7, "Couldn't detect mcc and/or mnc"));
            }
            return;
        }

        // Initialize the offline XML loader.
        OfflineXmlLoader offlineLoader = new OfflineXmlLoader(context, serviceId, appId);
        offlineLoader.setSku(sku);
        // needRefresh stays true unless the offline XML parses to a config. A locked XML, which
        // gives null, and a parse exception both ask the pricing fetcher to refresh.
        boolean needRefresh = true;
        try
        {
            needRefresh = offlineLoader.parse(mccMnc.mcc, mccMnc.mnc) == null;
        }
        catch (PaymentException e)
        {
            needRefresh = true;
        }

        // The listener receives the same loader and codes, so it can parse that XML again if
        // pricing fails.
        new PricingFetcher(context, needRefresh).loadPricing(new OfflineFallbackListener(this, offlineLoader, mccMnc), serviceId, appId, mccMnc.mcc, mccMnc.mnc, sku);
    }

    /**
     * Runs the checks in order and throws only the first failure. Airplane mode (-72) is reported
     * before a missing SIM (-71), and a missing SIM before a missing network registration (-73).
     */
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
    public void setSku(String sku)
    {
        this.sku = sku;
    }

}
