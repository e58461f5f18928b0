/*
 * Bridges the pricing load to the ServiceLoader's listener. A successful load is forwarded and
 * starts a background refresh of the offline XML. An error is either forwarded unchanged or
 * answered from the offline cache. The loader's listener field is read on every call, so a
 * listener set later is still used.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.MccMnc;
import com.obbelia.android.PaymentException;

import java.io.IOException;

final class LoadCallback implements LoadListener {

    final OfflineXmlCache cache;
    private MccMnc carrier;
    private ServiceLoader loader;

    LoadCallback(ServiceLoader serviceLoader, OfflineXmlCache offlineXmlCache, MccMnc simMccMnc) {
        this.loader = serviceLoader;
        this.cache = offlineXmlCache;
        this.carrier = simMccMnc;
    }

    @Override
    public void onLoaded(ServiceConfig service) {
        if (loader.listener != null)
        {
            loader.listener.onLoaded(service);
            // The cache refresh starts only after the listener has the result, and only when a
            // listener exists.
            new XmlFetchThread(this).start();
        }
    }

    @Override
    public void onError(IOException e) {

        if (e instanceof PaymentException) 
        {
            int errorCode = ((PaymentException)e).getCode();
            switch (errorCode) {
            // These codes skip the offline fallback and go straight to the listener; any other
            // code, or an IOException that isn't a PaymentException, falls through to the cache.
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
                if (loader.listener != null)
                {
                    loader.listener.onError(e);
                }
                return;
            default:
                break;
            }
        }

        // So, try to resolve error with xml fallback
        try {
            ServiceConfig offlineConfig = this.cache.loadOffline(carrier.mcc,
                    carrier.mnc);
            if (offlineConfig != null) {
                if (loader.listener != null) {
                    loader.listener.onLoaded(offlineConfig);
                }
            } else {
                // Locking here makes later loadOffline calls return null until a fetch succeeds.
                this.cache.lockCache();
                if (loader.listener != null) {
                    loader.listener.onError(new PaymentException(
                            true, -2, "Offline xml is not valid or is not exist."));
                }
            }
        } catch (PaymentException offlineError) {
            if (loader.listener != null) {
                loader.listener.onError(offlineError);
            }
        }
    }
}
