/*
 * IOException carrying a numeric code and two flags; getReason turns the code into a fixed English
 * text. HttpTaskBase uses temporary to skip its retries.
 */
package com.obbelia.android;

import java.io.IOException;

public final class PaymentException extends IOException {
	private boolean temporary;
	private int code;
	private boolean retryable;

	public PaymentException(boolean temporary, int code, String message) {
		// The three-argument form marks the exception retryable.
		this(temporary, code, message, true);
	}

	public PaymentException(boolean temporary, int code, String message,
			boolean retryable) {
		super(message);
		this.temporary = temporary;
		this.code = code;
		this.retryable = retryable;
	}

	/**
	 * Set to true for the no-connection case, code -2, raised in HttpTaskBase.
	 */
	public final boolean isTemporary() {
		return temporary;
	}

	/**
	 * retryable is only stored and returned here; this class does not act on it.
	 */
	public final boolean isRetryable() {
		return retryable;
	}

	public final int getCode() {
		return code;
	}

	public final String getReason() {
		// Code -9 returns the message given at construction; every other listed code maps to a
		// fixed text.
		switch (code) {
		case -9:
			return getMessage();
		case -2:
			return "no data connection";
		case -3:
			return "service id does not match the requested serviceid";
		case -5:
			return "parsed xml is not valid examplepay xml";
		case -4:
			return "parsed service from xml is not valid";
		case -6:
			return "the xml has an unsupported version";
		case -7:
			return "mcc/mnc detection failed";
		case 1:
			return "server-side signature check failed";
		case 2:
			return "server-side lookup for service failed";
		case 3:
			return "service inactive";
		case 4:
			return "XML not available from the server";
		case 5:
			return "country not supported";
		case 6:
			return "mcc not found";
		case 7:
			return "mnc not found";
		case 8:
			return "server error";
		case 11:
			return "request was missing some parameters";
		case 31:
			return "country is archived";
		case 32:
			return "countries are archived";
		case 51:
			return "countries not supported";
		case 71:
			return "no message data";
		case 72:
			return "no message data for mnc";
		}
		// Codes with no case, including 0, fall through to this text.
		return "unknown reason";
	}
}
