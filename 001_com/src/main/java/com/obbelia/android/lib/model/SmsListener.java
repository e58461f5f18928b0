/*
 * Receives incoming SMS messages one at a time and returns a boolean result for each.
 */
package com.obbelia.android.lib.model;

import android.telephony.SmsMessage;

public interface SmsListener
{
    public abstract boolean onSmsReceived(SmsMessage message);

}
