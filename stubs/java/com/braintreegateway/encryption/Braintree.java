package com.braintreegateway.encryption;

/**
 * Stand-in for the card gateway's client-side encryption library, which no package registry
 * serves. It holds the public key it is made with; the card-billing code only creates it so far.
 */
public class Braintree {
	private final String publicKey;

	public Braintree(String publicKey) {
		this.publicKey = publicKey;
	}
}
