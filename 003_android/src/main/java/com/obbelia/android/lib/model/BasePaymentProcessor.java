package com.obbelia.android.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.Action;
import com.obbelia.android.DatabaseManager;
import com.obbelia.android.HttpRequestAction;
import com.obbelia.android.Logger;
import com.obbelia.android.PausableTimer;
import com.obbelia.android.Statistics;
import com.obbelia.android.Tracker;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Process messages and returns {@link Message}s to developer.
 */
public abstract class BasePaymentProcessor implements PaymentCallback {
	
	/** Default timeout time in milliseconds if no service is set. */
	private final static int DEFAULT_PAYMENT_TIMEOUT = 180 * 1000;
	
	/**
	 * Currently running request, aborted on reset.
	 */
	protected volatile HttpRequestAction currentTask;
	protected volatile com.obbelia.android.lib.model.HttpRequestAction currentAction;
	
	private Thread workerThread = null;
	
	protected Thread confirmThread = null;
	
	/**
	 * List of current payments.
	 */
	protected static List pendingMessages = new LinkedList();
	
	/** Payment timeout timer. */
	protected PausableTimer timeout = new PausableTimer(DEFAULT_PAYMENT_TIMEOUT);
	
	/** Database used to store payments. */
	protected SQLiteDatabase database;
	
	protected Context context;
	
	/** Listener used to inform developer that payment is done. */
	protected ListCallback listener = null;
	
	/** Object used to fetch service metadata. */
	protected ServiceConfig service;

	private DatabaseManager dbHelper;
	
	@Override
	public final void setListener(ListCallback listener) {
		this.listener = listener;
	}
	
	/**
	 * Binds the processor to a context and opens the database if needed.
	 * @param appContext Context of application.
	 * @param dbHelper Database manager which provides database connections.
	 */
	@Override
	public final void start(Context appContext, DatabaseManager dbHelper){
		this.dbHelper = dbHelper;
		this.context = appContext;
		if (this.database == null || !this.database.isOpen()) {			
			this.database = dbHelper.openDatabase();
		}
		onStarted();
	}
	
	@Override
	public final void onServiceLoaded(ServiceConfig config) {
		this.service = config;
	}
	
	protected abstract void onStarted();
	
	/**
	 * The card processor queues the actions handed to it here; the others ignore them.
	 */
	public void queueAction(Action action) {
	}
	
	protected abstract void onStopped();

	/**
	 * Starts tracking the given payment.
	 * 
	 * @param message Payment to track.
	 */
	@Override
	public void onPaymentLoaded(Message message) {
		synchronized (pendingMessages) {
			pendingMessages.add(message);
		}
		// If previous thread has been already started, just leave it alone
		if (workerThread != null && workerThread.isAlive()) {
			Logger.debug("By now processor doesn't support concurent payment");
		}
		if (service != null) {
			// The service gives the limit in seconds. For example, 120 becomes 120000 ms.
			timeout = new PausableTimer(service.getTimeout() * 1000L);
		} else {
			timeout = new PausableTimer(DEFAULT_PAYMENT_TIMEOUT);
			Logger.warn("Service is null");
		}
		workerThread = new Thread(new PaymentCompletionTask(this, message));
		workerThread.start();
	}

	@Override
	public final void reset() {
		onStopped();
		if (currentTask != null) {
			currentTask.abort();
		}
		if (currentAction != null) {
			currentAction.cancel();
		}
		try {
			timeout.release();
			if (confirmThread != null) {
				confirmThread.interrupt();
			}
			if (workerThread != null) {
				workerThread.interrupt();
				// Waits at most 500 ms. Exceptions from these steps are ignored so the helper is
				// still closed.
				workerThread.join(500);
			}
		} catch (Exception e) {
			// Ignore
		}
		dbHelper.closeDatabase();
		context = null;
	}

	/**
	 * Reports the state of a payment to the tracker.
	 * 
	 * @param message Payment to report.
	 * @param service Service of the payment, may be null.
	 */
	static void trackPurchaseStatus(Message message, ServiceConfig service) {
		HashMap<String, String> params = new HashMap<String, String>();
		int status = message.getBillingStatus();
		// Elapsed seconds, rounded down to tens
		params.put("time", String.valueOf(10L * ((System.currentTimeMillis() - message.getCreatedAt()) / 10000L)));
		params.put("Double opt-in", Boolean.toString(message.getOptinStatus() != 0));
		// The payment code is logged as its own event, not as part of this map.
		Statistics.addParam("payment code", message.getRequestId());
		params.put("credits multiplier", String.valueOf(message.getPriceMultiplier()));
		params.put("sku", message.getSku());
		// Opt-in 3 on a successful payment is reported as status 0.
		if (message.getOptinStatus() != 0) {
			// status 2 is a successful payment
			if (status == 2 && message.getOptinStatus() == 3) {
				params.put("Double opt-in status", Integer.toString(0));
			} else {
				params.put("Double opt-in status", Integer.toString(message.getOptinStatus()));
			}
		}
		params.put("price", message.getPriceAmount() + message.getPriceCurrency());
		params.put("pricecode", message.getPriceCode());
		if (service != null) {
			params.put("service id", service.getServiceId());
			switch (service.getBillingType()) {
				case 0:
					params.put("billing type", "mt");
					break;
				case 1:
					params.put("billing type", "dcb");
					break;
				case 2:
					params.put("billing type", "cmcc");
					break;
			}
		}
		switch (status) {
			case 1:
				Tracker.trackEvent("Purchase pending", params);
				return;
			case 2:
				Tracker.trackEvent("Purchase successful", params);
				return;
			case 3:
				Tracker.trackEvent("Purchase failed", params);
				break;
		}
	}
	
}
