/*
 * Holds a service, a payment message, an offer array and a session id in package-visible fields;
 * neither constructor sets sessionId, so it starts at 0.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.OfferItem;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.ServiceLoader;

final class CallbackParams {
	ServiceLoader service;
	Message payment;
	OfferItem[] offers;
	int sessionId;
	
	CallbackParams(ServiceLoader service, Message payment, OfferItem[] offers) {
	    this.service = service;
	    this.payment = payment;
	    this.offers = offers;
    }

	/**
	 * The byte argument is ignored; this overload only delegates to the three-argument
	 * constructor.
	 */
	CallbackParams(ServiceLoader service, Message payment, OfferItem[] offers, byte unused) {
	    this(service, payment, offers);
    }
}
