package com.obbelia.android.lib.model;

import android.content.Context;

/**
 * Setup for an action: sku, result listener and server connection.
 */
public interface ActionConfig {

    void setSku(String sku);

    void setCallback(FetchResultListener listener);

    void connect(Context context, String serviceId, String appId);
}
