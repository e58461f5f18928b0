package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.DeviceUtils;
import com.obbelia.android.MccMnc;
import com.obbelia.android.PaymentException;
import com.obbelia.android.PricingFetcher;

/**
 * Resolves a service configuration. Results and errors reach the caller only through the listener
 * and are dropped when none is set.
 */
public class ServiceLoader
{
	LoadListener listener;
	private String sku;

	public final void setListener(LoadListener listener) {
		this.listener = listener;
	}

	/**
	 * Load and resolve service details.
	 * <p>
	 * This method doesn't return the result immediately. Instead is uses the
	 * listener to pass the result.
	 * <p>
	 * In either case check the {@link LoadListener} details.
	 * 
	 * @param context
	 * 			the application context
	 * @param serviceId
	 *            service id
	 * @param serviceSecret
	 *            service secret
	 */
	public final void load(Context context, String serviceId, String serviceSecret) {
		// First, try widget
		if (Widget.enabled && DeviceUtils.isTablet(context)
				&& DeviceUtils.isNetworkConnected(context)) {
			if (listener != null) {
				listener.onLoaded(Widget.createService(serviceId, serviceSecret));
			}
			return;
		}

		// Then, check the pre-requisites
		try {
			// Checks run in this order, and only the first failure is reported, as a retryable
			// error.
			if (DeviceUtils.isAirplaneModeOn(context)) {
				throw new PaymentException(true, -72, "Airplane mode is enabled.");
			}

			if (!DeviceUtils.hasSimCard(context)) {
				throw new PaymentException(true, -71, "No SIM card installed or SIM card isn't ready.");
			}

			if (!DeviceUtils.isInService()) {
				throw new PaymentException(true, -73, "Device isn't registered to a network.");
			}
		} catch (PaymentException e) {
			if (listener != null) {
				listener.onError(e);
			}
			return;
		}

		// Then, detect the network operator
		MccMnc simMccMnc = DeviceUtils.getMccMnc(context);
		int mcc = simMccMnc.mcc;
		int mnc = simMccMnc.mnc;

		// Without MCC/MNC the service can't be resolved
		if (mcc == -1 || mnc == -1) {
			if (listener != null) {
				listener.onError(new PaymentException(true, -7, "Couldn't detect mcc and/or mnc"));
			}
			return;
		}
		
		// Create offline cache to load initial data
		final OfflineXmlCache offlineXmlCache = new OfflineXmlCache(context, serviceId, serviceSecret);
		offlineXmlCache.setSku(sku);
		
		// Check whether the offline xml is usable
		boolean xmlInvalid = true;
		try {
			ServiceConfig offlineConfig = offlineXmlCache.loadOffline(mcc, mnc);
			xmlInvalid = offlineConfig == null;
		} catch (PaymentException e) {
			xmlInvalid = true;
		}

		// Populate pricing and other stuff
		PricingFetcher fetcher = new PricingFetcher(context, xmlInvalid);
		// The callback keeps the cache and operator codes for an offline fallback.
		fetcher.loadPricing(new LoadCallback(this, offlineXmlCache, simMccMnc),
				serviceId, serviceSecret, mcc, mnc, sku);
	}

	public final void setSku(String sku) {
		this.sku = sku;
	}
}
