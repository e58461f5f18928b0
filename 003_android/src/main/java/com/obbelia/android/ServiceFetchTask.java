/*
 * Runs off the UI thread after binding. It first makes sure a service fetcher exists. It then
 * either bills a non-consumable product directly or posts a UiFetchTask to the UI thread to load
 * the config.
 */
package com.obbelia.android;

import android.text.TextUtils;

final class ServiceFetchTask implements Runnable {

    final ServiceConnectionListener connection;

    ServiceFetchTask(ServiceConnectionListener connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        if (connection.activity.serviceFetcher == null) {
            Logger.debug("ServiceFetcher is null, creating one");
            if (! connection.activity.initServiceInfo()) {
                connection.activity.completeWithFailure();
            }
        }
        // The && chain calls billNonConsumable only for product type 1 with a non-empty name. If
        // billNonConsumable returns false, the config fetch still goes ahead through the else
        // branch.
        if (connection.activity.productType == 1 &&
                ! TextUtils.isEmpty(connection.activity.productName) &&
                connection.activity.obbeliaService.billNonConsumable(connection.activity.productName, connection.activity.serviceId, connection.activity.appSecret)) {
            connection.activity.fetching = false;
        } else {
            connection.activity.runOnUiThread(new UiFetchTask(this));
        }
    }
}
