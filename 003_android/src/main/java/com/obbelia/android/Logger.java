/*
 * Writes messages to the Android log under one fixed tag, but only after setEnabled(true), because
 * the shared switch starts off. The Throwable variants and logException also send the error's
 * message and stack trace to Tracker as an "Unhandled error" event. Turning logging off therefore
 * also stops that reporting.
 */
package com.obbelia.android;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

public final class Logger {
	
	private static boolean enabled = false;
	
	public static void setEnabled( boolean bool) {
		enabled = bool;
	}
	
    public static int debug(final String msg)
    {
    	// Returns 0 when nothing is written, instead of the byte count that Log.d returns.
    	if(!enabled || msg == null) {
    		return 0;
    	}
        return Log.d("ObbeliaInApp", msg);
    }

    public static int error(final String msg)
    {
    	if(!enabled || msg == null) {
    		return 0;
    	}
        return Log.e("ObbeliaInApp", msg);
    }

    public static int errorWithThrowable(final String msg, final Throwable t)
    {
    	if(!enabled || msg == null || t == null) {
    		return 0;
    	}
        reportUnhandledError(t);
        return Log.e("ObbeliaInApp", msg, t);
    }

    public static int warn(final String msg)
    {
    	if(!enabled || msg == null) {
    		return 0;
    	}
        return Log.w("ObbeliaInApp", msg);
    }

    public static int warnWithThrowable(final String msg, final Throwable t)
    {
    	if(!enabled || msg == null || t == null) {
    		return 0;
    	}
        reportUnhandledError(t);
        return Log.w("ObbeliaInApp", msg, t);
    }
    
    public static void logException(Throwable ex) {
    	if(!enabled || ex == null) {
    		return;
    	}
        Log.e("ObbeliaInApp", "Something seems to have gone horribly wrong.", ex);
        reportUnhandledError(ex);
    }
    
    /**
     * Arrays.toString flattens the stack frames into one bracketed, comma-separated string. A null
     * message is put into the map as is.
     */
    private static final void reportUnhandledError(Throwable ex) {
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("Error message", ex.getMessage());
        options.put("Error stacktrace", Arrays.toString(ex.getStackTrace()));
        Tracker.trackEvent("Unhandled error", options);
	}
}
