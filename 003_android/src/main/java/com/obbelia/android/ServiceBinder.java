package com.obbelia.android;

import android.os.Binder;

/**
 * Binder giving clients access to the service instance.
 * 
 */
public final class ServiceBinder extends Binder {

    private ObbeliaService service;

    /**
     * Constructor
     * 
     * @param service
     *            Service
     */
    public ServiceBinder(final ObbeliaService service) {
        super();
        this.service = service;
    }

    /**
     * Returns this instance of the service.
     * 
     * @return this instance
     */
    public final ObbeliaService getService() {
        // Returns the instance given at construction, so clients in the same process call the
        // service directly.
        return service;
    }
}
