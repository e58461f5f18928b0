package com.obbelia.android;

import com.obbelia.android.lib.model.Offer;
import com.obbelia.android.lib.model.Payment;
import com.obbelia.android.lib.model.Service;

/**
 * Holds the service, payment and offers handed on together as one object.
 */
final class CallbackParams {
	Service service;
	Payment payment;
	Offer[] offers;
	
	private CallbackParams(Service service, Payment payment, Offer[] offers) {
	    this.service = service;
	    this.payment = payment;
	    this.offers = offers;
    }

	/**
	 * The byte argument is ignored. It only gives this constructor its own signature.
	 */
	CallbackParams(Service service, Payment payment, Offer[] offers, byte unused) {
	    this(service, payment, offers);
    }
}
