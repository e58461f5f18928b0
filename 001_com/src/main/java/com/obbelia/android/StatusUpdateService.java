package com.obbelia.android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.lib.model.Payment;
import com.obbelia.android.lib.model.PendingPayments;

import java.sql.Time;

/**
 * Polls the status of pending payments on an alarm. Each run reschedules itself with the next
 * delay from retryDelays until no payments are pending or the table runs out.
 */
public class StatusUpdateService extends IntentService {
	/**
	 * There are 24 steps: six at 1 minute, three at 3 minutes, three at 10 minutes, then twelve at
	 * 3 hours. That totals 45 minutes plus 36 hours before polling stops.
	 */
	private static final long[] retryDelays = {
	1 * 60 * 1000, 1 * 60 * 1000, 1 * 60 * 1000, 1 * 60 * 1000, 1 * 60 * 1000, 1 * 60 * 1000, // every minute
			3 * 60 * 1000, 3 * 60 * 1000, 3 * 60 * 1000, // every 3 minute
			10 * 60 * 1000, 10 * 60 * 1000, 10 * 60 * 1000, // every 10 minutes
			3 * 60 * 60 * 1000, 3 * 60 * 60 * 1000, 3 * 60 * 60 * 1000, 3 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000, 3 * 60 * 60 * 1000, 3 * 60 * 60 * 1000, 3 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000, 3 * 60 * 60 * 1000, 3 * 60 * 60 * 1000, 3 * 60 * 60 * 1000 // every 3 hours
	};

	public StatusUpdateService() {
		super(StatusUpdateService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DebugLog.debug("StatusUpdateService : onHandleIntent");
		if (!Obbelia.isPaymentBroadcastEnabled(this)) {
			ErrorLog.warn("Broadcast is disabled, there is no sense, to countinue.");
			return;
		}

		// With no counter extra this becomes Integer.MAX_VALUE. counter + 1 then wraps to
		// Integer.MIN_VALUE, which scheduleStatusCheck rejects, so that run schedules nothing
		// further.
		int counter = intent.getIntExtra("counter", Integer.MAX_VALUE);
		DebugLog.debug("counter = " + counter);

		PendingPayments pending = new PendingPayments(this);
		if (pending.getPendingCount() > 0) {
			SQLiteDatabase db = DatabaseHelper.getInstance(getApplicationContext()).openDatabase();
			for (Payment payment : pending.loadPayments()) {
				// status 1 is still open, 2 and 3 are final states
				if (payment.getBillingStatus() == 1) {
					try {
						PaymentStatusChecker checker = new PaymentStatusChecker(this, db);
						checker.setPolling(true);
						checker.checkPayment(payment, null, true, 1);
					} catch (Exception ex) {
						DebugLog.error("Error while polling payments status.", ex);
					}
				} else {
					DebugLog.debug("Payment " + payment.getPaymentCode() + " is already in final state.");
				}

				// Status is read again after the check, so a payment that reached 2 or 3 during it
				// is saved and broadcast in this same run.
				boolean confirmed = payment.getBillingStatus() == 2;
				boolean failed = payment.getBillingStatus() == 3;

				if (confirmed || failed) {
					payment.save(db);
					payment.broadcastStatus(this);
				}
			}
			// Pairs with openDatabase above. It runs once after the loop, since the same db is
			// shared by every checker.
			DatabaseHelper.getInstance(getApplicationContext()).release();
			pending.saveAll();

			if (pending.getPendingCount() > 0) {
				// schedule next check
				scheduleStatusCheck(this, counter + 1);
			}
		}
	}

	public static void startStatusCheck(Context context) {
		// start at first index
		scheduleStatusCheck(context, 0);
	}

	private static void scheduleStatusCheck(Context context, int counter) {
		// Out-of-range counters end the retry chain silently.
		if (counter < 0 || counter >= retryDelays.length) {
			return;
		}

		// schedule next call
		long atTimeMillis = System.currentTimeMillis() + retryDelays[counter];
		ErrorLog.log("StatusUpdateService : billing status check scheduled to " + new Time(atTimeMillis));
		Intent intent = new Intent();
		intent.setClass(context, StatusUpdateService.class);
		intent.putExtra("counter", counter);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. A new schedule
		// therefore replaces the earlier alarm and its counter instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time even while the device sleeps.
		alarmManager.set(AlarmManager.RTC_WAKEUP, atTimeMillis, pendingIntent);
	}
}
