package com.obbelia.android.lib.model;

class OfflineRefreshThread extends Thread
{

    final OfflineFallbackListener callback;

    OfflineRefreshThread(OfflineFallbackListener callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // By default we don't refresh XML file until it is too old OR until fetching failed.
        callback.offlineLoader.refresh(false);
    }

}
