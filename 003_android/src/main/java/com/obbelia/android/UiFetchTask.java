/*
 * Runs on the UI thread after ServiceFetchTask. If no service fetcher exists, it aborts with
 * completeWithFailure. Otherwise it marks the activity as fetching and starts the config load. It
 * then tracks "Fetching started" with the device's mcc and mnc and requests the resource bundle.
 */
package com.obbelia.android;

import java.util.Map;

final class UiFetchTask implements Runnable {

        private ServiceFetchTask task;

        UiFetchTask(ServiceFetchTask serviceFetchTask) {
            task = serviceFetchTask;
        }

        @Override
        public void run() {

            if (task.connection.activity.serviceFetcher == null) {
                Logger.warn("ServiceFetcher seems to be null in onServiceConnected(), Activity probably lost, aborting ..");
                task.connection.activity.completeWithFailure();
                return;
            }
            // fetching is set before load so that a later service connection does not start a
            // second fetch.
            task.connection.activity.fetching = true;
            task.connection.activity.serviceFetcher.load(task.connection.activity, task.connection.activity.serviceId, task.connection.activity.appSecret);
            Map params = task.connection.activity.createAnalyticsParams();
            MccMnc mccMnc = DeviceUtils.getMccMnc(task.connection.activity);
            params.put("mcc", Integer.toString(mccMnc.mcc));
            params.put("mnc", Integer.toString(mccMnc.mnc));
            // This event also resets Tracker's clock, so later events report "performed at" from
            // this point.
            Tracker.trackEvent("Fetching started", params);
            Statistics.addParam("service id", task.connection.activity.serviceId);
            // The resource bundle is refreshed beside the config; the config comes from serviceFetcher.
            new SmallServicePoller(task.connection.activity).requestBundle(new ResultCallback(new SyncFlag()), task.connection.activity.serviceId, task.connection.activity.appSecret, mccMnc.mcc, mccMnc.mnc, null);
        }
    }
