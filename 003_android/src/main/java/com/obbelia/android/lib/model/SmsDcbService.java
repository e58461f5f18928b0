package com.obbelia.android.lib.model;

import android.content.IntentFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Service that keeps track of running dcb actions and smsreceiver
 *
 */
public final class SmsDcbService extends BasePaymentProcessor {

	final Object triggerLock = new Object();
	
	List pendingTriggers = new Vector();
	
	SmsBroadcastReceiver smsReceiver = null;
	
	Map extraParams = Collections.synchronizedMap(new HashMap());
	
	/** Used to set to true, while running DCB actions
	 * 
	 * @see SmsDcbService#cancel()
	 */
	volatile boolean cancelled;

	DcbMessageMatcher triggerCallback = new DcbMessageMatcher(this);

	@Override
	public final void onPaymentLoaded(Message payment) {
		super.onPaymentLoaded(payment);
		
		// Each loaded payment starts its own ActionThread; confirmThread keeps only the latest
		// one.
		confirmThread = new ActionThread(this, payment);
		confirmThread.start();
	}

	@Override
	public final void onStopped() {
		if (smsReceiver != null) {
			try {
				// The receiver was registered on the application context, so it is unregistered
				// there. The exception for a receiver that is not registered is ignored.
				context.getApplicationContext().unregisterReceiver(smsReceiver);
			} catch (IllegalArgumentException ex) {
				// ignore
			}
			smsReceiver = null;
		}
	}

	@Override
	public final void onStarted() {
		// At most one receiver is registered; repeated starts do nothing until onStopped clears
		// it.
		if (smsReceiver != null) {
			return;
		}

		smsReceiver = new SmsBroadcastReceiver();
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		context.getApplicationContext().registerReceiver(this.smsReceiver, filter);
	}

	/** Stores additional params that are added to the following requests
	 */
	@Override
	public final void onPaymentStatus(String key, String value) {
		extraParams.put(key, value);
	}
	
	/** Cancels running DCB operations
	 *  
	 */
	public final void cancel() {
		// Only sets the flag. ActionThread checks it between actions, so an action already
		// executing runs to its end.
		cancelled = true;
	}

}
