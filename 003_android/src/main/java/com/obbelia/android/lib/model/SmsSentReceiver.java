/*
 * Handles the send result of a payment SMS, found through the row id extra that the SMS processor
 * puts in the delivery intent. The known result codes are logged. On any result other than OK, the
 * pending payment with that row id is marked failed (3) and saved, and the processor's timeout is
 * released so the wait ends early.
 */
package com.obbelia.android.lib.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.obbelia.android.Logger;

/**
 * Receiver for SentIntent which is returned by SmsManager for each SMS transmission.
 */
final class SmsSentReceiver extends BroadcastReceiver {
	
	private BasePaymentProcessor processor;
	
	SmsSentReceiver(BasePaymentProcessor processor) {
		super();
		this.processor = processor;
	}

	public final void onReceive(Context context, Intent intent) {
        long messageId = intent.getLongExtra("com.obbelia.android.extra.MESSAGE_ID", -1);
        // An intent without the row id extra names no payment, so there is nothing to update.
        if (messageId == -1) {
        	return;
        }
		// Unknown codes are not logged here but still count as a failure below.
		switch (getResultCode()) {
	        case Activity.RESULT_OK:
	        	Logger.debug("SMS sent");
	            break;
	        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	            Logger.error("SMS not sent - generic failure");
	            break;
	        case SmsManager.RESULT_ERROR_RADIO_OFF:
	            Logger.error("SMS not sent - radio off");
	            break;
	        case SmsManager.RESULT_ERROR_NULL_PDU:
	            Logger.error("SMS not sent - null pdu");
	            break;
	        case SmsManager.RESULT_ERROR_NO_SERVICE:
	            Logger.error("SMS not sent - no service");
	            break;
        }

		if (getResultCode() != Activity.RESULT_OK) {
	        boolean found = false;
			// The list lock is held while searching so the list cannot change under the loop; only
			// the first payment with a matching row id is marked.
			synchronized (BasePaymentProcessor.pendingMessages) {
		        for (Object pending : BasePaymentProcessor.pendingMessages) {
		        	Message message = (Message) pending;
					if (message.getRowId() != messageId) {
						continue;
					}
		        	
		        	synchronized (message) {
			        	message.setBillingStatus(3);
			        	if (message.getRowId() != -1 && !message.save(processor.database)) {
			        		Logger.warn("Could not persist failed payment");
			        	}
			        	found = true;
			        	break;
		        	}
		        }
			}
	        // The timeout is released only when a payment was actually marked failed, and outside
	        // the list lock.
	        if (found) {
				Logger.warn("Aborting payment for message id=" + messageId + " because of SMS send failure ..");
				processor.timeout.release();
	        }
		}
	}

}
