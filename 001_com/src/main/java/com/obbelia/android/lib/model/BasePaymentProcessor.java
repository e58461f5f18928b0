package com.obbelia.android.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.Analytics;
import com.obbelia.android.DatabaseHelper;
import com.obbelia.android.DebugLog;
import com.obbelia.android.Timeout;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class knows more about the payment that is been processed and
 * implements the PaymentHandler interface.
 */
public abstract class BasePaymentProcessor implements PaymentHandler {

	/**
	 * Shared by every processor instance, so each access is synchronized on the list itself. send
	 * adds a payment here and PaymentRunnable removes it once that payment finishes.
	 */
	protected static List pendingPayments = new LinkedList();

	protected Timeout timeout;
	protected SQLiteDatabase database;
	protected PaymentCallback listener = null;
	protected ActionContext service;
	protected volatile HttpRequestAction currentAction;
	protected Thread paymentThread = null, processorThread = null;
	protected Context context;

	private DatabaseHelper dbHelper;

	abstract protected void onStart();

	abstract protected void onStop();

	public BasePaymentProcessor() {
		super();
		// Default limit of 3 * 60 * 1000 = 180000 ms. send replaces it for each payment.
		timeout = new Timeout(3 * 60L * 1000L);// max 3 minutes
	}

	@Override
	public final void setCallback(PaymentCallback listener) {
		this.listener = listener;
	}

	@Override
	public final void initialize(Context context, DatabaseHelper helper) {
		this.dbHelper = helper;
		this.context = context;
		// An open database is reused across repeated initialize calls. onStart runs only after
		// context and database are set, so subclasses can use both.
		if (this.database == null || !this.database.isOpen())
			this.database = dbHelper.getDatabase();
		onStart();
	}

	@Override
	public final void setConfig(ActionContext action) {
		DebugLog.debug("BasePaymentProcessor.setService "
				+ (action == null ? null : action.getServiceId()));
		this.service = action;
	}

	@Override
	public final void stop() {
		// onStop runs while context is still set, because context is cleared at the end.
		onStop();
		if (currentAction != null) {
			currentAction.cancel();
		}
		try {
			// The status callbacks also cancel the timeout to end PaymentRunnable's wait.
			timeout.cancel();
			if (processorThread != null)
				processorThread.interrupt();

			if (paymentThread != null) {
				paymentThread.interrupt();
				// Waits at most 500 ms. Exceptions from these steps are ignored so the helper is
				// still closed.
				paymentThread.join(500L);
			}

		} catch (Exception e) {

		}
		dbHelper.close();
		context = null;
	}

	@Override
	public void setStatusListener(Action listener) {
	}

	@Override
	public void send(Payment payment, Map data) {
		DebugLog.debug("Starting payment, sending message");
		synchronized (pendingPayments) {
			pendingPayments.add(payment);
		}
		// A second payment while one is running is only logged. The new thread still starts.
		if (paymentThread != null && paymentThread.isAlive()) {
			DebugLog.info("By now processor doesn't support concurent payment");
		}
		if (service != null) {
			// The service gives the limit in seconds. For example, 120 becomes 120000 ms.
			timeout = new Timeout(service.getTimeoutSeconds() * 1000L);
		} else {
			timeout = new Timeout(3 * 60L * 1000L);// max 3 minutes
			DebugLog.warn("Service is null");
		}
		// paymentThread waits for the final status. Subclasses start the billing work on
		// processorThread after this call.
		paymentThread = new Thread(new PaymentRunnable(this, payment));
		paymentThread.start();
	}

	/**
	 * Builds one analytics event from the payment's current state. Statuses other than 1, 2 and 3
	 * log nothing.
	 */
	static void logPaymentEvent(Payment payment, ActionContext serviceContext) {
		Map event = new HashMap();

		int status = payment.getStatus();

		// Elapsed time is rounded down to whole 10-second steps. For example, 37500 ms gives 3,
		// which is logged as "30".
		long val = (System.currentTimeMillis() - payment.getStartTime()) / 10000L;
		event.put("time", String.valueOf(val * 10L));
		event.put("Double opt-in",
				Boolean.toString(payment.getOptIn() != 0 ? true
						: false));
		// The payment code is logged as its own event, not as part of this map.
		Analytics.logEvent("payment code", payment.getPaymentCode());
		event.put("credits multiplier",
				String.valueOf(payment.getCreditsMultiplier()));
		event.put("sku", payment.getSku());
		// Opt-in 3 on a successful payment is reported as status 0.
		if (payment.getOptIn() != 0) {
			// status 2 is a successful payment
			if (status == 2
					&& payment.getOptIn() == 3)
				event.put("Double opt-in status", Integer
						.toString(0));
			else
				event.put("Double opt-in status", Integer.toString(payment
						.getOptIn()));

		}
		event.put("price", payment.getPriceAmount() + payment.getPriceCurrency());
		event.put("pricecode", payment.getPriceCode());

		if (serviceContext != null) {
			event.put("service id", serviceContext.getServiceId());
			// Billing types other than 0 and 1 leave "billing type" unset.
			switch (serviceContext.getBillingType()) {
			case 0:
				event.put("billing type", "mt");
				break;
			case 1:
				event.put("billing type", "dcb");
				break;
			}
		}

		switch (status) {
		case 1:
			Analytics.logEvent("Purchase pending", event);
			break;
		case 2:
			Analytics.logEvent("Purchase successful", event);
			break;
		case 3:
			Analytics.logEvent("Purchase failed", event);
			break;
		}
	}
}
