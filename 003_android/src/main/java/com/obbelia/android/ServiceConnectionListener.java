/*
 * Handles binding to the service. It stores the service on the activity and registers the activity
 * as its listener. It then starts a ServiceFetchTask thread, but only when no config is loaded and
 * no fetch is running.
 */
package com.obbelia.android;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnectionListener implements ServiceConnection {
    final ObbeliaActivity activity;

    ServiceConnectionListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Binders of any other type are ignored, which leaves obbeliaService unset.
        if(service instanceof ServiceBinder) {
            activity.obbeliaService = ((ServiceBinder)service).getService();
            activity.obbeliaService.setListener(activity);
            if (activity.service == null && !activity.fetching) {
                new Thread(new ServiceFetchTask(this)).start();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {}
}
