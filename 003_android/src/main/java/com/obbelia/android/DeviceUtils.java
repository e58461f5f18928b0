/*
 * Static helpers that read device state from a Context: telephony data such as phone number, SIM
 * operator codes and subscriber ID, connectivity, airplane mode, the Android ID and whether the
 * device counts as a tablet. Each call looks up its system service afresh, and the telephony
 * helpers fall back to null, false or default values when no TelephonyManager is available. The
 * only shared state is the static serviceStateListener, which startServiceStateListener sets and
 * isInService reads.
 */
package com.obbelia.android;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public final class DeviceUtils {

  /**
   * Lowercase substrings that isTablet matches against Build.MODEL, tablet entries first; both
   * arrays are empty, so the screen size check alone decides.
   */
  private static final String[] TABLET_MODELS = new String[0];
  private static final String[] PHONE_MODELS = new String[0];

  public static String getPhoneNumber(Context context) {
    TelephonyManager manager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    return manager == null ? null : manager.getLine1Number();
  }

  public static boolean hasSimCard(Context context) {
    TelephonyManager manager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    if (manager == null) return false;
    // A SIM counts as present only when the operator string is non-empty.
    return !TextUtils.isEmpty(manager.getSimOperator());
  }

  /**
   * @param context The context.
   * @return A MccMnc object representing the cell operator info.
   */
  public static MccMnc getMccMnc(Context context) {
    TelephonyManager manager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    String operator = manager != null ? manager.getSimOperator() : null;
    MccMnc ret = new MccMnc();

    // Only 5- or 6-character operator strings are split: the first three digits become the MCC and
    // the rest the MNC, so "24405" gives mcc 244 and mnc 5. Other lengths, or no operator, leave
    // both at -1, and non-digit text makes parseInt throw NumberFormatException.
    if (operator != null && operator.length() > 4 && operator.length() < 7) {
      ret.mcc = Integer.parseInt(operator.substring(0, 3), 10);
      ret.mnc = Integer.parseInt(operator.substring(3, operator.length()), 10);
    }

    return ret;
  }

  public static boolean isNetworkConnected(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.
        getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();

    // A connection that is still being set up already counts as connected.
    return info != null && info.isConnectedOrConnecting();
  }

  public static String getAndroidId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static String getSubscriberOrAndroidId(Context context) {
    String result = null;
    // tablets always use the Android ID, other devices prefer the subscriber ID
    if (!isTablet(context)) {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
        result = telephonyManager.getSubscriberId();
      }
      // Covers both a missing TelephonyManager and a null subscriber ID.
      if (result == null) {
        result = getAndroidId(context);
      }
    } else {
      result = getAndroidId(context);
    }
    return result;
  }


  public static String getNetworkType(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Anything other than an active mobile network, including no active network at all, is
    // reported as "wifi".
    if (cm != null && cm.getActiveNetworkInfo() != null &&
        cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
      return "mobile";
    } else {
      return "wifi";
    }
  }

  /**
   * Is airplane mode on?
   *
   * @return true if airplane mode is ON.
   */
  public static boolean isAirplaneModeOn(Context context) {
    // A missing setting reads as 0 and is treated as off.
    return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
  }

  /**
   * Checks if device has connection with mobile network
   *
   * @return true if in service
   */
  public static boolean isInService() {
    if (serviceStateListener == null || !serviceStateListener.hasServiceState) {
      // If no service state is known yet, don't fail the request.
      return true;
    }
    return serviceStateListener.serviceState == ServiceState.STATE_IN_SERVICE;
  }

  /**
   * startServiceStateListener replaces this field and isInService reads its recorded state; it
   * stays null until the first start call.
   */
  private static ServiceStateListener serviceStateListener = null;

  /**
   * Starts listening to service state.
   *
   * @param context The context.
   */
  public static void startServiceStateListener(Context context) {
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // A new listener starts with hasServiceState false, so isInService returns true again until a
    // state change is recorded on it.
    serviceStateListener = new ServiceStateListener();
    if (telephonyManager != null) {
      telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
      telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
    }
  }

  public static boolean isTablet(Context context) {
    String model = Build.MODEL.toLowerCase();
    for (String tabletModel : TABLET_MODELS) {
      if (model.contains(tabletModel)) {
        return true;
      }
    }
    for (String phoneModel : PHONE_MODELS) {
      if (model.contains(phoneModel)) {
        return false;
      }
    }
    // Only the XLARGE layout size counts; LARGE and smaller screens give false.
    return (context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK)
        == Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

}
