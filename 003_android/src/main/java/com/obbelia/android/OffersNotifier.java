package com.obbelia.android;

/**
 * Passes the service's loaded offers to the listener.
 * 
 */
final class OffersNotifier implements Runnable {

    private ObbeliaService service;

    OffersNotifier(ObbeliaService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (service.listener != null) {
            // Reads serviceInfo as it is at run time, so it must be set before this runs.
            service.listener.onPriceList(service.serviceInfo.getOffers());
        }
    }

}
