package cn.telvebex.sdk.sms;

import android.content.Context;

/** Stand-in for the carrier billing SDK, which can't be had: what SmsSender reports of one SMS. */
public abstract class SmsSendCallback {
    protected final Context context;

    public SmsSendCallback(Context context) {
        this.context = context;
    }

    public abstract void onSendSuccess(String phoneNumber, String content);

    public abstract void onSendFail(String phoneNumber, String content);

    /** The radio reported nothing in time. */
    public abstract void onSendTimeout();
}
