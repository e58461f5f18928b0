/*
 * Rechecks pending payments on an alarm-driven schedule. scheduleCheck sets an alarm that starts
 * this service with step 0. Each run polls the messages whose status is 1 and saves and broadcasts
 * those that end at status 2 or 3. While payments remain pending, it sets the next alarm for step
 * counter + 1, and the step indexes retryDelays.
 */
package com.obbelia.android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.PendingPayments;

import java.sql.Time;

/**
 * Service class, which periodically checks the billing status of pending payments.
 */

public class StatusUpdateService extends IntentService {
    /**
     * 24 delays in milliseconds: six of 1 minute, three of 3 minutes, three of 10 minutes, then
     * twelve of 3 hours. Steps 0 to 23 therefore span 45 minutes plus 36 hours.
     */
    private final static long[] retryDelays =
            {1*60*1000, 1*60*1000, 1*60*1000, 1*60*1000, 1*60*1000, 1*60*1000,
             3*60*1000, 3*60*1000, 3*60*1000, 10*60*1000, 10*60*1000, 10*60*1000,
             3*60*60*1000, 3*60*60*1000, 3*60*60*1000, 3*60*60*1000, 3*60*60*1000, 3*60*60*1000, // 3 hours
	         3*60*60*1000, 3*60*60*1000, 3*60*60*1000, 3*60*60*1000, 3*60*60*1000, 3*60*60*1000 // 3 hours
            };


	public StatusUpdateService() {
		super("com.obbelia.android.StatusUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if(!Obbelia.isPaymentBroadcastEnabled(this)) {
            Logger.warn("Broadcast is disabled, there is no sense, to countinue.");
            return;
        }
        // An intent without a counter gets Integer.MAX_VALUE. counter + 1 then wraps to
        // Integer.MIN_VALUE, which scheduleCheckAt rejects, so no next check is set.
        int counter = intent.getIntExtra("counter", Integer.MAX_VALUE);

		PendingPayments list = new PendingPayments(this);
		if(list.getPendingCount() > 0){

            // One database handle is opened for the whole loop and closed after it, before
            // savePayments runs.
            SQLiteDatabase db = DatabaseManager.getInstance(getApplicationContext()).openDatabase();
		    for(Message m : list.loadPayments()){
                if(m.getBillingStatus() == 1){
                    try {
                        BillingStatusPoller poller = new BillingStatusPoller(this, db);
                        poller.markFinal();
                        // Any exception from polling leaves the message as it was, and the loop
                        // moves on to the next one.
                        poller.requestStatus(m, null, true, 1);
                    } catch (Exception e) {
                    }
                }
				
				boolean isSuccess = m.getBillingStatus() == 2;
                boolean isError = m.getBillingStatus() == 3;

                if (isSuccess || isError) {
					m.save(db);
					m.broadcastStatus(this);
				}
			}
            DatabaseManager.getInstance(getApplicationContext()).closeDatabase();
			list.savePayments();
            if (list.getPendingCount() > 0) {
                scheduleCheckAt(this, counter + 1);
            }
		}
	}

    public static void scheduleCheck(Context context) {
        scheduleCheckAt(context, 0);
    }

    private static void scheduleCheckAt(Context context, int step) {
        if (step < 0 || step >= retryDelays.length) {
            return;
        }
        long at = System.currentTimeMillis() + retryDelays[step];
        Logger.debug("StatusUpdateService : billing status check scheduled to " + new Time(at));
        Intent intent = new Intent();
        intent.setClass(context, StatusUpdateService.class);
        intent.putExtra("counter", step);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new alarm
        // replaces the earlier one and carries the newer counter.
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, at, pIntent);
    }
}
