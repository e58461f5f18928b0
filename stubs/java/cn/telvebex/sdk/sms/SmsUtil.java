package cn.telvebex.sdk.sms;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/** Stand-in for the carrier billing SDK, which can't be had. */
public final class SmsUtil {

    private SmsUtil() {
    }

    /** Whether the app may send SMS. */
    public static boolean canSendSms(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }
}
