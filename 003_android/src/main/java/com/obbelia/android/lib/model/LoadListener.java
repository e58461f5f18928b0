/*
 * Receives the outcome of a service load: a configuration or an error.
 */
package com.obbelia.android.lib.model;

import java.io.IOException;

public interface LoadListener {
    public void onLoaded(ServiceConfig service);
    public void onError(IOException e);
}
