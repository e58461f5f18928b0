/*
 * IOException carrying a reason code plus retryable and user-facing flags; HttpPoller's retry loop
 * stops retrying when a ServiceException reports it is not retryable, and describeReason turns the
 * code into a fixed text.
 */
package com.obbelia.android;

import java.io.IOException;

public class ServiceException extends IOException
{
	/**
	 * Read by HttpPoller.execute: false makes the first failure final instead of retrying.
	 */
	private boolean retryable;
	private int reasonCode;
	private boolean userFacing;

	public ServiceException(boolean retryable, int reasonCode, String message)
	{
		// The short form marks the exception as user-facing.
		this(retryable, reasonCode, message, true);
	}

	public ServiceException(boolean retryable, int reasonCode, String message, boolean userFacing)
	{
		super(message);
		this.retryable = retryable;
		this.reasonCode = reasonCode;
		this.userFacing = userFacing;
	}

	public boolean isRetryable()
	{
		return retryable;
	}

	public boolean isUserFacing()
	{
		return userFacing;
	}

	public int getReasonCode()
	{
		return reasonCode;
	}

	/**
	 * Maps each known code to a fixed English phrase; -9 instead returns the message given at
	 * construction, and any unlisted code gives "unknown reason".
	 */
	public String describeReason()
	{
		switch (reasonCode)
		{
			case 8:
				return "server error";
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
			case 11:
				return "request was missing some parameters";
			case -3:
				return "service id does not match the requested serviceid";
			case -4:
				return "parsed service from xml is not valid";
			case -5:
				return "parsed xml is not valid service xml";
			case -6:
				return "the xml has an unsupported version";
			case -7:
				return "mcc/mnc detection failed";
			// -2 is the code HttpPoller throws, marked non-retryable, when no network is
			// connected.
			case -2:
				return "no data connection";
			case -9:
				return getMessage();
			default:
				return "unknown reason";
		}
	}
}
