/*
 * Drives an optional carrier billing SDK only through reflection, so this class loads even when
 * that SDK is absent. initApp2 initializes the SDK and sets a flag. doBilling2 starts an SMS
 * billing request whose result arrives through a callback proxy. exitApp2 shuts the SDK down only
 * after a successful initApp2. Reflective failures are logged and swallowed, not thrown.
 */
package com.obbelia.android;

import android.app.Activity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CmccBilling {
	/**
	 * Set only after initializeApp returns without error and cleared by exitApp2. It is volatile
	 * so a call on another thread sees the latest value.
	 */
	private static volatile boolean initialized = false;

	public static void initApp2(Activity activity, String gameCode, String paymentChannel) {
		try {
			Logger.debug("CMCC: initApp(<activity>, " + gameCode + ", " + paymentChannel + ")");
			Class<?> gameInterface = Class.forName("cn.telvebex.gamebilling.api.GameInterface");
			Method initializeApp = gameInterface.getMethod("initializeApp", new Class<?>[] { Activity.class,
					String.class, String.class, String.class });

			// The method is static, so the receiver is null, and the fourth String argument is
			// passed as empty.
			initializeApp.invoke(null, activity, gameCode, paymentChannel, "");
			initialized = true;
		} catch (ClassNotFoundException ex) {
			Logger.errorWithThrowable("Error while initializing CMCC sdk.", ex);
		} catch (SecurityException ex) {
			Logger.errorWithThrowable("Error while initializing CMCC sdk.", ex);
		} catch (NoSuchMethodException ex) {
			Logger.errorWithThrowable("Error while initializing CMCC sdk.", ex);
		} catch (Exception ex) {
			Logger.errorWithThrowable("Error while initializing CMCC sdk.", ex);
		}
	}

	public static boolean doBilling2(String payCode, boolean hasInterface, final BillingCallback callback) {
		try {
			Logger.debug("CMCC: doBilling(" + lastThreeChars(payCode) + ", " + hasInterface + ", <callback>)");
			Class<?> billingCallback = Class.forName("cn.telvebex.gamebilling.api.GameInterface$BillingCallback");

			// Builds, at runtime, an object implementing the SDK's callback interface, since that
			// interface cannot be named at compile time. Its calls go to a BillingCallbackProxy
			// wrapping the caller's callback.
			Object proxy = Proxy.newProxyInstance(callback.getClass().getClassLoader(),
					new Class[] { billingCallback }, new BillingCallbackProxy(callback));

			Class<?> gameInterface = Class.forName("cn.telvebex.gamebilling.api.GameInterface");
			Method doBilling = gameInterface.getMethod("doBillingBySms", new Class<?>[] { String.class, boolean.class,
					billingCallback });

			// Only the last three characters of the pay code are sent. Returning true means the
			// request was dispatched, not that billing succeeded.
			doBilling.invoke(null, lastThreeChars(payCode), hasInterface, proxy);

			return true;
		} catch (ClassNotFoundException ex) {
			Logger.errorWithThrowable("Error while billing with CMCC sdk.", ex);
		} catch (SecurityException ex) {
			Logger.errorWithThrowable("Error while billing with CMCC sdk.", ex);
		} catch (NoSuchMethodException ex) {
			Logger.errorWithThrowable("Error while billing with CMCC sdk.", ex);
		} catch (Exception ex) {
			Logger.errorWithThrowable("Error while billing with CMCC sdk.", ex);
		}

		return false;
	}

	/**
	 * For example, "0012345" gives "345". A code shorter than three characters makes substring
	 * throw, which doBilling2 catches and turns into false.
	 */
	public static String lastThreeChars(String payCode) {
		return payCode.substring(payCode.length() - 3, payCode.length());
	}

	public static void exitApp2() {
		if (initialized) {
			Logger.debug("CMCC: exitApp()");
			try {
				Class<?> gameInterface = Class.forName("cn.telvebex.gamebilling.api.GameInterface");
				Method exitApp = gameInterface.getMethod("exitApp");
				exitApp.invoke(null);
			} catch (ClassNotFoundException ex) {
				Logger.errorWithThrowable("Error while billing with CMCC sdk.", ex);
			} catch (SecurityException ex) {
				Logger.errorWithThrowable("Error while billing with CMCC sdk.", ex);
			} catch (NoSuchMethodException ex) {
				Logger.errorWithThrowable("Error while billing with CMCC sdk.", ex);
			} catch (Exception ex) {
				Logger.errorWithThrowable("Error while billing with CMCC sdk.", ex);
			}
			// Cleared even when the reflective call failed, so a later exitApp2 does nothing until
			// initApp2 succeeds again.
			initialized = false;
		}
	}
}
