/*
 * Loads a service configuration for a service and app id and reports it through the
 * FetchResultListener set with setCallback. When the widget path is enabled and the device is a
 * connected tablet, Widget builds the service locally. Otherwise the network checks run, mcc and
 * mnc must be known, and PricingFetcher loads pricing remotely with a ServiceCallback that handles
 * the fallback. sku is read by connect and by the fallback parse, so setSku must come before
 * connect.
 */
package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.MccMnc;
import com.obbelia.android.DeviceUtils;
import com.obbelia.android.PricingFetcher;
import com.obbelia.android.PaymentException;

/**
 * @description Makes an request to remote server to get serviceContext
 *              configuration asynchronously.
 */
public class ServiceRequester implements ActionConfig {

	FetchResultListener callback;
	String sku;

	@Override
	public void setSku(String sku) {
		this.sku = sku;
	}

	@Override
	public void setCallback(FetchResultListener callback) {
		this.callback = callback;
	}

	@Override
	public void connect(final Context context, String serviceId,
			String appId) {
		// If any of the three conditions fails, checkNetwork decides; passing it continues to the
		// remote fetch below, even when isNetworkConnected was false.
		if (!Widget.enabled || !DeviceUtils.isTablet(context)
				|| !DeviceUtils.isNetworkConnected(context)) {
			try {
				checkNetwork(context);
			} catch (PaymentException e) {
				if (callback != null) {
					callback.onError(e);
				}
				return;
			}
		} else {
			if (callback != null) {
				callback.onLoaded(Widget.createService(serviceId,
						appId));
			}
			return;
		}

		MccMnc mccmnc = DeviceUtils.getMccMnc(context);
		// Either value at -1 stops the request with error -7 before any fetch starts.
		if (mccmnc.mcc == -1 || mccmnc.mnc == -1) {
			if (callback != null)
				callback.onError(new PaymentException(true,
						-7,
						"Couldn't detect mcc and/or mnc"));
			return;
		}

		// The callback keeps the application context rather than the caller's context.
		final Context ctx = context.getApplicationContext();
		FetchResultListener fetchCallback = new ServiceCallback(this, ctx,
				serviceId, appId);

		new PricingFetcher(context, false).loadPricing(fetchCallback, serviceId, appId, mccmnc.mcc,
				mccmnc.mnc, this.sku);
	}

	/**
	 * The checks run in the order airplane mode, SIM, network registration, and the first failure
	 * throws; with airplane mode on and no SIM, only -72 is reported.
	 */
	private void checkNetwork(final Context context) throws PaymentException {
		if (DeviceUtils.isAirplaneModeOn(context)) {
			throw new PaymentException(true, -72,
					"Airplane mode is enabled.");
		}
		if (!DeviceUtils.hasSimCard(context)) {
			throw new PaymentException(true, -71,
					"No SIM card installed or SIM card isn't ready.");
		}
		if (!DeviceUtils.isInService()) {
			throw new PaymentException(true,
					-73,
					"Device isn't registered to a network.");
		}
	}
}
