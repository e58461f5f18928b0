/*
 * Sends analytics events to Statistics and EventSender. trackEvent drops every event until
 * startTracking sets started. stopTracking clears that flag again and flushes pending events on a
 * new thread.
 */
package com.obbelia.android;

import android.content.Context;

import java.util.Hashtable;
import java.util.Map;

/**
 * Class responsible for sending analytics data.
 */
public final class Tracker {

	private static boolean enabled = true;
	private static boolean started = false;
	private static final String VERSION = "8.0.580";
	private static long fetchStartTime = 0;

	
	/**
	 * Track event without additional parameters.
	 * 
	 * @param event event name
	 */
	public static void trackEvent(String event) {
		if (enabled) {
			// A fresh map is passed because the two-argument form adds entries to the map it
			// receives.
			trackEvent(event, new Hashtable());
		}
	}

	/**
	 * Track event with additional specified parameters.<br/>
	 * 
	 * @param event  event name
	 * @param params Additional parameters (map)
	 * 
	 */
	public static void trackEvent(String event, Map params) {
		if(!enabled || !started){
			return;
		}

		Statistics.logEvent(event, params);

		// "Fetching started" resets the clock. Every other event gets "performed at", the seconds
		// since then rounded down to tens, so 37,500 ms gives 3 and then "30". Until a fetch
		// starts the clock is 0, so the value counts from the epoch.
		if("Fetching started".equals(event)) {
			fetchStartTime = System.currentTimeMillis();
		}else{
		  	long realTime = System.currentTimeMillis() - fetchStartTime;
		  	realTime = (realTime / 10000) * 10;
        	params.put("performed at", String.valueOf(realTime));
		}

	    params.put("version", VERSION);

	    //do not send these errors
    	if("Unhandled error".equalsIgnoreCase(event)){
    		return;
    	}

	    if (params.size() > 0) {
	    	EventSender.logEvent(event, params);
	    } else {
	    	EventSender.logEvent(event);
	    }
	}

    protected static void startSession() {
        if (enabled) {
            EventSender.onSessionStart();
        }
    }

    protected static void endSession() {
        if (enabled) {
            EventSender.onSessionEnd();
        }
    }

	protected static void startTracking(Context parentActivity) {
		if (enabled) {
			started = true;

			EventSender.setVersion(VERSION);
            EventSender.init(parentActivity, "FLURRY_API_KEY");
            Statistics.startSession(parentActivity);

		}
	}

	protected static void stopTracking(Context parentActivity) {
		if (enabled) {
			started = false;
			new Thread(new SendPendingTask(parentActivity)).start();
            Statistics.endSession(parentActivity);
		}
	}

}
