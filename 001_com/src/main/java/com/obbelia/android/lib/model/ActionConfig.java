package com.obbelia.android.lib.model;

import android.content.Context;

/**
 * Setup for an action: payment code, result listener and server connection.
 */
public interface ActionConfig {

    void setPaymentCode(String pincode);

    void setCallback(FetchResultListener listener);

    void connect(Context context, String serverUrl, String serviceId);
}
