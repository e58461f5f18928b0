/*
 * Thread that runs the cache's fetchIfStale, keeping the staleness check and request start off the
 * caller's thread.
 */
package com.obbelia.android.lib.model;

final class XmlFetchThread extends Thread {
    private LoadCallback callback;

    XmlFetchThread(LoadCallback loadCallback) {
        this.callback = loadCallback;
    }

    @Override
    public final void run() {
        callback.cache.fetchIfStale();
    }
}
