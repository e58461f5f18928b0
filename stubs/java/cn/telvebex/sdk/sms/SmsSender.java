package cn.telvebex.sdk.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

/**
 * Stand-in for the carrier billing SDK, which can't be had: sends one SMS through Android's
 * SmsManager and reports once, from the sent intent's result (sent or failed), or a timeout when
 * the radio reports nothing in time.
 */
public final class SmsSender extends BroadcastReceiver implements Runnable {
    private static int count;

    private final Context context;
    private final String number;
    private final String content;
    private final SmsSendCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean done;

    private SmsSender(Context context, String number, String content, SmsSendCallback callback) {
        this.context = context.getApplicationContext();
        this.number = number;
        this.content = content;
        this.callback = callback;
    }

    public static void send(Context context, String number, String content, SmsSendCallback callback, long timeout) {
        SmsSender sender = new SmsSender(context, number, content, callback);
        String action = "cn.telvebex.sdk.sms.SENT." + (++count);
        sender.context.registerReceiver(sender, new IntentFilter(action));
        sender.handler.postDelayed(sender, timeout);
        try {
            PendingIntent sent = PendingIntent.getBroadcast(sender.context, 0,
                    new Intent(action).setPackage(sender.context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
            SmsManager.getDefault().sendTextMessage(number, null, content, sent, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (sender.finish()) {
                callback.onSendFail(number, content);
            }
        }
    }

    /** The sent intent: Activity.RESULT_OK when the SMS left the phone. */
    @Override
    public void onReceive(Context c, Intent intent) {
        if (!finish()) {
            return;
        }
        if (getResultCode() == Activity.RESULT_OK) {
            callback.onSendSuccess(number, content);
        } else {
            callback.onSendFail(number, content);
        }
    }

    /** The timeout. */
    @Override
    public void run() {
        if (finish()) {
            callback.onSendTimeout();
        }
    }

    /** True the first time only: stops listening for the other outcome. */
    private synchronized boolean finish() {
        if (done) {
            return false;
        }
        done = true;
        handler.removeCallbacks(this);
        context.unregisterReceiver(this);
        return true;
    }
}
