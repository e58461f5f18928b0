package com.obbelia.android.lib.model;

import com.obbelia.android.Action;
import com.obbelia.android.ActionParam;
import com.obbelia.android.DcbDialogAction;
import com.obbelia.android.DeviceUtils;
import com.obbelia.android.HttpRequestAction;
import com.obbelia.android.MccMnc;
import com.obbelia.android.PaymentException;
import com.obbelia.android.ProcessingAction;
import com.obbelia.android.Tracker;
import com.obbelia.android.TriggerAction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Runs a payment's queued DCB actions one at a time. It stops when the queue is empty, the thread
 * is interrupted, the owner is cancelled or an action throws PaymentException.
 */
final class ActionThread extends Thread {

	private Message payment;
	
	private SmsDcbService owner;

	ActionThread(SmsDcbService owner, Message payment) {
		this.owner = owner;
		this.payment = payment;
	}
	
	@Override
	public final void run() {
        	boolean confirmAction = false;
        	
            while (!isInterrupted() &&
            	   !owner.cancelled &&
            	   owner.service != null && 
            	   owner.service.getDcbActionCount() > 0) {
            	
        		synchronized (payment) {
          			// The payment is reset to status 0 and saved before each action, under the
          			// payment's lock.
          			payment.setBillingStatus(0);
        			payment.save(owner.database);
        		}      		

        		Action action = owner.service.pollDcbAction();
        		HashMap eventData = new HashMap();
        		eventData.put("name", action.getName());
        		eventData.put("type", action.getClass().getName());
        		Tracker.trackEvent("DCB action", eventData);
        		
        		// add mcc/mnc to the start action
        		if (owner.context != null &&
        		    action.getName().equalsIgnoreCase("start")) {
        			MccMnc op = DeviceUtils.getMccMnc(owner.context);
        			
        			action.addParam(new ActionParam("mcc", Integer.toString(op.mcc), true));
        			action.addParam(new ActionParam("mnc", Integer.toString(op.mnc), true));
        		}
        		
        		if (action instanceof HttpRequestAction) {
        			HttpRequestAction task = (HttpRequestAction) action;
        			owner.currentTask = task;

        			// add extra params to current request
        			Set paramNames = owner.extraParams.keySet();
        			// Iterating a synchronized map's key set must hold the map's own lock.
        			synchronized (owner.extraParams) {
        				Iterator iterator = paramNames.iterator();
        				while (iterator.hasNext()) {
        					String name = (String) iterator.next();
        					if (task.getParam(name) != null) {
        						task.addParam(new ActionParam(name, (String) owner.extraParams.get(name), true));
        					}
        				}
        			}
        		}
        		
        		try {
        			if ("confirm".equalsIgnoreCase(action.getName())) {
        				confirmAction = true;
        			}
    				// Trigger actions are not executed here. They wait in pendingTriggers for an
    				// incoming SMS, and are queued this way only while a receiver is registered.
    				if (action instanceof TriggerAction && owner.smsReceiver != null) {
        				owner.pendingTriggers.add(action);
        				owner.smsReceiver.setHandler(owner.triggerCallback);
        			} else {
        				//cancel current timer as it is unpredictable how much 
        				//this will take, if this is a processing or DCB action
        				if (action instanceof ProcessingAction || action instanceof DcbDialogAction) {
        					owner.timeout.pause();
        					action.execute(owner.service, payment, owner.listener);
        					owner.timeout.resume();
        				} else {
        					action.execute(owner.service, payment, owner.listener);
        				}
        			}
        		} catch (PaymentException e) {
        			// A failure after a confirm action marks the owner cancelled, which starts the
        			// cancel action after the loop.
        			if (confirmAction) {
        				owner.cancelled = true;
        			}
        			break;
        		}

        		// When only triggers remain, the thread blocks on triggerLock until notified; an
        		// interrupt also ends the wait.
        		if (owner.service != null &&
        			owner.service.getDcbActionCount() == 0 && 
    				!owner.pendingTriggers.isEmpty()) {
        			synchronized (owner.triggerLock) {
        				try {
        					// An SMS matched before this point has queued its reactions already.
        					while (owner.service.getDcbActionCount() == 0)
        						owner.triggerLock.wait();
        				} catch (InterruptedException ex) {
        					// The interrupt of a reset ends the loop.
        					interrupt();
        				}
    				}
        		}
            }
            
    		synchronized (payment) {
    			// The cancel action runs on its own thread, so this thread goes straight on to
    			// start the timeout.
    			if (confirmAction && owner.cancelled) {
    				// Cancel gracefully in a separate thread, since return status is not used
    				payment.setBillingStatus(0);
    				new Thread(new CancelActionRunnable(owner, owner.service, payment)).start();
    			}
    		}
    		// The timeout is released on every exit from the loop, including failures and
    		// cancellation, so the waiting completion task reports the payment.
    		owner.timeout.release();
    	}
	}
