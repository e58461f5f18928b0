/*
 * Keeps one shared instance that loads billing settings from app assets, charges by sending an
 * SMS, and posts device and usage logs over HTTP. initializeApp must run first: it registers XML
 * mappings, publishes the instance, reads the Charge and the charge point list (throwing if either
 * is missing), and records an install flag. It then installs a main-thread handler and a billing
 * client on the UI thread, while a background thread checks the network and, on success, asks that
 * handler to upload device info. doBillingBySms uses the stored charge and charge points to build
 * the SMS and reports through BillingCallback; per-charge-point activation flags in the
 * "game_active" preferences let a non-forced charge skip sending. exitApp finishes the first
 * activity and clears the instance, after which the static entry points act as if never
 * initialized.
 */
package cn.telvebex.gamebilling.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.webkit.WebView;

import cn.telvebex.gamebilling.client.BillingClient;
import cn.telvebex.gamebilling.client.BillingRequest;
import cn.telvebex.gamebilling.consume.ConsumeCodeInfo;
import cn.telvebex.gamebilling.model.Charge;
import cn.telvebex.gamebilling.model.ChargePoint;
import cn.telvebex.sdk.http.HttpTask;
import cn.telvebex.sdk.sms.SmsSendCallback;
import cn.telvebex.sdk.sms.SmsSender;
import cn.telvebex.sdk.sms.SmsUtil;
import cn.telvebex.sdk.util.ByteEncoder;
import cn.telvebex.sdk.util.Codec;
import cn.telvebex.sdk.util.CommonUtil;
import cn.telvebex.sdk.util.PayloadEncoder;
import cn.telvebex.sdk.util.ResourceUtil;
import cn.telvebex.sdk.util.SdkBase;
import cn.telvebex.sdk.xml.XmlRegistry;
import cn.telvebex.sdk.xml.XmlResource;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class GameInterface extends SdkBase {

  /**
   * Set by initializeApp and cleared by closeFirstActivity; the static helpers read it through
   * getInstance, and most return early when it is null.
   */
  private static GameInterface instance;

  private String gameName;
  private String cpName;
  private String cpTel;

  /**
   * Parsed from Charge.xml or ChargeBilling.xml; supplies the SMS number, SMS prefix, app id,
   * channel id and SDK version.
   */
  private Charge charge;
  /**
   * ChargePoint entries from ConsumeCodeInfo.xml, searched by findChargePoint and listed by
   * buildCounterInfo.
   */
  private List chargePoints;

  private BillingClient client;
  private Activity firstActivity;

  public GameInterface(Activity activity) {
    super(activity);
  }

  /**
   * Falls back to ChargeBilling.xml only when Charge.xml reads as empty. The text goes through
   * Codec.decodeText before parsing, and any exception or a root object of another type yields
   * null.
   */
  private static Charge readCharge(Context context) {
    String
        content =
        CommonUtil.readAsset(context, "Charge.xml");
    if (TextUtils.isEmpty(content))
      content = CommonUtil.readAsset(context, "ChargeBilling.xml");
    try {
      content = new String(Codec.decodeText(content));
      // Every ampersand is escaped first, so raw ampersands in the decoded text do not stop the
      // XML parse.
      Object charge = CommonUtil.parseXml(content.replace("&", "&amp;").getBytes("UTF-8"));
      if (charge instanceof Charge)
        return (Charge) charge;
      return null;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return null;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Returns null when the encoding fails or the parsed root is not a ConsumeCodeInfo;
   * initializeApp treats that null as fatal.
   */
  private static List readChargePoints(Context context) {
    String
        content =
        CommonUtil.readAsset(context, "ConsumeCodeInfo.xml");
    try {
      Object consumeCodeInfo = CommonUtil.parseXml(content.getBytes("UTF-8"));
      if (consumeCodeInfo instanceof ConsumeCodeInfo)
        return ((ConsumeCodeInfo) consumeCodeInfo).getChargePoints();
      return null;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static void initializeApp(final Activity activity, String gameName, String cpName,
                                   String cpTel) {
    // Mappings must be registered before readCharge and readChargePoints run their parses.
    registerSdkClasses();
    ResourceUtil.init(activity);
    // The instance is published before the setters, because every following step reaches it
    // through getInstance.
    instance = new GameInterface(activity);
    instance.initialize(activity);
    getInstance().setGameName(gameName);
    getInstance().setCpName(cpName);
    getInstance().setCpTel(cpTel);
    getInstance().setCharge(readCharge(activity));
    getInstance().setChargePoints(readChargePoints(activity));
    // A missing charge or charge point list aborts startup, even though the instance has already
    // been published.
    if (getInstance().getCharge() == null || getInstance().getChargePoints() == null)
      throw new RuntimeException("Cannot find billing information");
    // The install flag is written only once per device id: a random six-digit value that
    // uploadDeviceInfo later reports.
    String flag = readInstallFlag();
    if (TextUtils.isEmpty(flag))
      saveInstallFlag();
    initializeClient(activity);
  }

  /**
   * The handler is created inside runOnUiThread so that it is bound to the main looper. The
   * background thread posts 0 when the network check passes and -1 otherwise; only 0 leads to
   * uploadDeviceInfo.
   */
  private static void initializeClient(final Activity activity) {
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        getInstance().setMainThreadHandler(new Handler() {

          public void handleMessage(Message msg) {
            if (msg.what == -1) {
              return;
            }
            if (msg.what == 0)
              getInstance().uploadDeviceInfo(activity);
          }

        });
        // sendRequest hands requests to this client once its own network checks pass.
        getInstance().setClient(new BillingClient("billing.client", "billing.client"));
      }

    });
    new Thread() {

      public void run() {
        if (getInstance().checkNetwork())
          getInstance().getMainThreadHandler().sendEmptyMessage(0);
        else
          getInstance().getMainThreadHandler().sendEmptyMessage(-1);
      }

    }.start();
  }

  private static void registerSdkClasses() {
    XmlRegistry.register(Charge.getMapping());
    XmlRegistry.register(ChargePoint.getMapping());
    XmlRegistry.register(ConsumeCodeInfo.getMapping());
    XmlRegistry.register(XmlResource.getMapping());
  }

  /**
   * Receives the outcome of doBillingBySms; callers may pass null to ignore it.
   */
  public interface BillingCallback {

    public void onBillingSuccess();

    public void onBillingFail();

  }

  /**
   * The checks run in order: no instance or context, or SMS not possible, reports failure. Then a
   * non-forced charge whose activation flag is set reports success without sending. If the network
   * is up and the code matches a charge point, a log with the full charge point code is uploaded
   * before the SMS goes to the charge's SMS number, with 20000 passed as the timeout. Only a
   * non-forced success stores the activation flag, so later non-forced calls for the same code
   * succeed at once; forced charges always send.
   */
  public static void doBillingBySms(final String chargePointCode, final boolean force,
                                    final BillingCallback callback) {
    if (getInstance() == null || getInstance().getContext() == null) {
      if (callback != null)
        callback.onBillingFail();
      return;
    }
    if (!SmsUtil.canSendSms(getInstance().getContext())) {
      if (callback != null)
        callback.onBillingFail();
      return;
    }
    if (!force && getActivateFlag(chargePointCode)) {
      if (callback != null)
        callback.onBillingSuccess();
      return;
    }
    if (CommonUtil.isNetworkAvailable(getInstance().getContext())) {
      ChargePoint chargePoint = findChargePoint(chargePointCode);
      if (chargePoint != null)
        getInstance().uploadLog(chargePoint.getCode());
    }
    final String content = buildSmsContent(chargePointCode);
    final String sendNumber = getInstance().getCharge().getSmsNumber();
    SmsSender.send(
        getInstance().getContext(),
        sendNumber,
        content,
        new SmsSendCallback(getInstance().getContext()) {

          @Override
          public void onSendSuccess(String phoneNumber, String content) {
            if (!force)
              setActivateFlag(chargePointCode, true);
            if (callback != null)
              callback.onBillingSuccess();
          }

          @Override
          public void onSendFail(String phoneNumber, String content) {
            if (callback != null)
              callback.onBillingFail();
          }

          // a timed-out send is treated as failed
          @Override
          public void onSendTimeout() {
            onSendFail(sendNumber, content);
          }

        },
        20000);
  }

  /**
   * Joins the prefix, the matched full code, a literal "0" and the nine-character-limited device
   * id with single spaces. For example, prefix "P" and input "001" matching "ABC001" give "P
   * ABC001 0 <id>"; with no match the code field is dropped, giving "P 0 <id>".
   */
  private static String buildSmsContent(String chargePointCode) {
    ChargePoint chargePoint = findChargePoint(chargePointCode);
    if (chargePoint != null)
      return getInstance().getCharge().getSmsPrefix() + " " + chargePoint.getCode() + " " + "0" + " "
          + getDeviceId(true);
    return getInstance().getCharge().getSmsPrefix() + " " + "0" + " " + getDeviceId(true);
  }

  // matches the given code against the last three characters of each charge point code
  private static ChargePoint findChargePoint(String chargePointCode) {
    if (TextUtils.isEmpty(chargePointCode))
      return null;
    // The first match in list order wins, so input "001" picks whichever of "XY001" and "Z001"
    // comes first; codes shorter than three characters are skipped.
    for (Iterator iterator = getInstance().getChargePoints().iterator(); iterator.hasNext(); ) {
      ChargePoint chargePoint = (ChargePoint) iterator.next();
      String code = chargePoint.getCode();
      if (!TextUtils.isEmpty(code) && code.length() >= 3) {
        if (chargePointCode.equals(code.substring(code.length() - 3)))
          return chargePoint;
      }
    }
    return null;
  }

  /**
   * Tries the telephony device id, then the Wi-Fi MAC without colons, then
   * CommonUtil.getSerialNumber, then ANDROID_ID, returning the first non-empty one. A telephony id
   * that Long.parseLong rejects throws into the catch, so the placeholder comes back without the
   * other sources being tried. With encrypt true, the finally block's return overrides the try's
   * return for any result longer than nine characters. A MAC such as "001122334455" is replaced by
   * the placeholder, and returned as is when encrypt is false.
   */
  public static String getDeviceId(boolean encrypt) {
    String result = "@@@@@@@@@";
    if (getInstance() == null || getInstance().getContext() == null)
      return result;
    try {
      String temp = null;
      temp = ((TelephonyManager) getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
      if (!TextUtils.isEmpty(temp)) {
        result = CommonUtil.encodeNumber(Long.parseLong(temp));
        return result;
      }
      temp = ((WifiManager) getInstance().getContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
      if (!TextUtils.isEmpty(temp)) {
        result = temp.replace(":", "");
        return result;
      }
      temp = CommonUtil.getSerialNumber();
      if (!TextUtils.isEmpty(temp)) {
        result = temp;
        return result;
      }
      temp = Secure.getString(getInstance().getContext().getContentResolver(), Secure.ANDROID_ID);
      if (!TextUtils.isEmpty(temp)) {
        result = temp;
        return result;
      }
    } catch (Exception e) {
      e.printStackTrace();
      result = "@@@@@@@@@";
    } finally {
      if (encrypt && result.length() > 9) {
        return "@@@@@@@@@";
      }
    }
    return result;
  }

  /**
   * The key ends with the telephony device id, so each id keeps its own flag; commit writes
   * synchronously.
   */
  private static void saveInstallFlag() {
    if (getInstance() == null || getInstance().getContext() == null)
      return;
    TelephonyManager tm = (TelephonyManager) getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
    String tmKey = "install_flag__" + tm.getDeviceId();
    Editor editor =
        getInstance().getContext().getSharedPreferences("game_active", Context.MODE_PRIVATE).edit();
    editor.putString(tmKey, getInstance().randomDigits(6));
    editor.commit();
  }

  /**
   * Returns null when there is no instance or no flag stored for the current device id.
   */
  private static String readInstallFlag() {
    if (getInstance() == null || getInstance().getContext() == null)
      return null;
    TelephonyManager tm =
        (TelephonyManager) getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
    String tmKey = "install_flag__" + tm.getDeviceId();
    SharedPreferences preferences =
        getInstance().getContext().getSharedPreferences("game_active", Context.MODE_PRIVATE);
    return preferences.getString(tmKey, null);
  }

  /**
   * Builds "code:count" pairs joined by "|". Each count is read from a key built from
   * "counter_flag_", the device id and the code, and defaults to "0", so points A and B with
   * nothing stored give "A:0|B:0". Null entries are skipped, and null is returned for no instance
   * or an empty list.
   */
  private static String buildCounterInfo() {
    if (getInstance() == null || getInstance().getContext() == null)
      return null;
    List chargePoints = getInstance().getChargePoints();
    if (chargePoints == null || chargePoints.isEmpty())
      return null;
    TelephonyManager tm =
        (TelephonyManager) getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
    SharedPreferences preferences =
        getInstance().getContext().getSharedPreferences("game_active", Context.MODE_PRIVATE);
    StringBuilder info = new StringBuilder();
    for (Iterator iterator = chargePoints.iterator(); iterator.hasNext(); ) {
      ChargePoint chargePoint = (ChargePoint) iterator.next();
      if (chargePoint == null)
        continue;
      String tempKey =
          CommonUtil.format("{0}_{1}_{2}",
              "counter_flag_",
              tm.getDeviceId(),
              chargePoint.getCode());
      String
          temp =
          CommonUtil.format("{0}:{1}|",
              new String[]{
                  chargePoint.getCode(), preferences.getString(tempKey, "0")
              });
      info.append(temp);
    }
    // Drops the trailing "|" left by the last pair.
    if (info.length() > 0)
      info.deleteCharAt(info.length() - 1);
    return info.toString();
  }

  /**
   * The key "active_flag_<code>_<deviceId>" is hex-encoded the same way setActivateFlag encodes
   * it. The stored value is decoded from hex and compared, ignoring case, with "billing_ch". A
   * missing or empty value means not activated.
   */
  public static boolean getActivateFlag(String chargePointCode) {
    if (getInstance() == null || getInstance().getContext() == null)
      return false;
    TelephonyManager tm =
        (TelephonyManager) getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
    String tmKey = "active_flag_" + chargePointCode + "_" + tm.getDeviceId();
    try {
      tmKey = Codec.encodeToHex(tmKey.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    SharedPreferences preferences =
        getInstance().getContext().getSharedPreferences("game_active", Context.MODE_PRIVATE);
    String flag = preferences.getString(tmKey, null);
    if (TextUtils.isEmpty(flag))
      return false;
    flag = Codec.decodeBytes(Codec.hexStringToBytes(flag));
    return "billing_ch".equalsIgnoreCase(flag);
  }

  /**
   * Passing false stores "billing_sh", which getActivateFlag reads as not activated. Key and value
   * are both hex-encoded to match what getActivateFlag decodes.
   */
  public static void setActivateFlag(String chargePointCode, boolean active) {
    if (getInstance() == null || getInstance().getContext() == null)
      return;
    TelephonyManager tm =
        (TelephonyManager) getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
    String tmKey = "active_flag_" + chargePointCode + "_" + tm.getDeviceId();
    String flag = active ? "billing_ch" : "billing_sh";
    try {
      tmKey = Codec.encodeToHex(tmKey.getBytes("UTF-8"));
      flag = Codec.encodeToHex(flag.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    Editor editor =
        getInstance().getContext().getSharedPreferences("game_active", Context.MODE_PRIVATE).edit();
    editor.putString(tmKey, flag);
    editor.commit();
  }

  public final void makeRequest(BillingRequest request) {
    sendRequest(request);
  }

  /**
   * Rejects with a localized message when there is no network, when airplane mode is on, or when
   * CommonUtil reports multiple networks, checked in that order; only then does it delegate to the
   * client set in initializeClient.
   */
  private void sendRequest(BillingRequest request) {
    if (!CommonUtil.isNetworkAvailable(mContext)) {
      request.onFailure(getContext().getString(ResourceUtil.getStringId("gc_billing_check_network")));
      return;
    }
    if (CommonUtil.isAirplaneModeOn(mContext)) {
      request.onFailure(getContext().getString(ResourceUtil.getStringId("gc_billing_network_airplane")));
      return;
    }
    if (CommonUtil.isMultiNetwork(mContext)) {
      request.onFailure(getContext().getString(ResourceUtil.getStringId("gc_billing_network_multi")));
      return;
    }
    getClient().makeRequest(request);
  }

  public static void exitApp() {
    if (getInstance() != null) {
      getInstance().closeFirstActivity();
    }
  }

  /**
   * The instance is cleared even when there is no first activity or it is already finishing.
   */
  private void closeFirstActivity() {
    try {
      if (getFirstActivity() != null && !getFirstActivity().isFinishing()) {
        getFirstActivity().finish();
        setFirstActivity(null);
      }
      instance = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Screen size is reordered so width is the shorter side: a 1920 by 1080 landscape display gives
   * "1080_1920". Fourteen comma-separated fields are posted, and an empty string is posted if
   * formatting throws. It runs from the main-thread handler, which matters because it builds a
   * WebView to read the user agent.
   */
  public void uploadDeviceInfo(Activity activity) {
    if (getInstance() == null)
      return;
    if (charge == null)
      return;
    int width = 0, height = 0;
    if (activity != null) {
      Display display = activity.getWindowManager().getDefaultDisplay();
      width = display.getWidth();
      height = display.getHeight();
      if (width > height) {
        width = display.getHeight();
        height = display.getWidth();
      }
    }
    TelephonyManager tm =
        (TelephonyManager) getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
    String netType = new StringBuilder().append(getCurrentNetwork()).toString();
    String
        userAgent =
        ByteEncoder.encode(new WebView(getInstance().getContext()).getSettings().getUserAgentString().getBytes(), 0);
    String sdkVersion = charge.getSdkVersion();
    String gameName = getInstance().getGameName();
    String tmDevice = tm.getDeviceId();
    String tmSubscriber = tm.getSubscriberId();
    String screen = new StringBuilder(String.valueOf(width)).append("_").append(height).toString();
    // Same layout as the SMS body with no charge point, but with getDeviceId(false), so long
    // identifiers are not replaced by the placeholder.
    String channelInfo = charge.getSmsPrefix() + " " + "0" + " " + getDeviceId(false);
    String installFlag = readInstallFlag();
    String counterInfo = buildCounterInfo();
    String result = "";
    try {
      result =
          CommonUtil.format("{0},{1},{2},{3},{4},{5},{6},{7},{8},{9},{10},{11},{12},{13}",
              tmDevice,
              tmSubscriber,
              installFlag,
              Build.MANUFACTURER,
              Build.MODEL,
              Build.VERSION.RELEASE,
              screen,
              netType,
              userAgent,
              charge.getAppId(),
              sdkVersion,
              gameName,
              channelInfo,
              counterInfo);
    } catch (Exception e) {
      e.printStackTrace();
    }
    postLog(result);
  }

  /**
   * Posts seven comma-separated fields; doBillingBySms passes the full charge point code as
   * content.
   */
  private void uploadLog(String content) {
    if (getInstance() == null)
      return;
    if (charge == null)
      return;
    TelephonyManager tm =
        (TelephonyManager) getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
    String netType = new StringBuilder().append(getCurrentNetwork()).toString();
    String tmDevice = tm.getDeviceId();
    String tmSubscriber = tm.getSubscriberId();
    String gameName = getInstance().getGameName();
    String channelId = charge.getChannelId();
    String sdkVersion = charge.getSdkVersion();
    String result = "";
    try {
      result =
          CommonUtil.format("{0},{1},{2},{3},{4},{5},{6}",
              netType,
              tmDevice,
              tmSubscriber,
              gameName,
              channelId,
              sdkVersion,
              content);
    } catch (Exception e) {
      e.printStackTrace();
    }
    postLog(result);
  }

  /**
   * Each post carries a fresh six-digit random query value. The body is the result's
   * default-charset bytes encoded by PayloadEncoder with the tag "GameLog"; failures are printed
   * and dropped.
   */
  private void postLog(String result) {
    try {
      HttpTask
          request =
          new HttpTask(
              "http://log.billing.example/charging/log/accessGameLog?random=" + randomDigits(6));
      request.setRequestMethod("POST");
      request.setBody(new PayloadEncoder("GameLog").encode(result.getBytes()));
      request.setHeader("content-type", "text/html");
      request.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Each digit is drawn from 0 to 9, so leading zeros are possible, as in "004512"; a new Random
   * is made on each call.
   */
  private String randomDigits(int digits) {
    Random random = new Random();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < digits; i++) {
      sb.append(String.valueOf(random.nextInt(10)));
    }
    return sb.toString();
  }

  public static final GameInterface getInstance() {
    return instance;
  }

  /**
   * Replaces the shared instance directly, without the loading and checks done by initializeApp.
   */
  public static final void setInstance(GameInterface instance) {
    GameInterface.instance = instance;
  }

  public final void setGameName(String gameName) {
    this.gameName = gameName;
  }

  public final String getGameName() {
    return gameName;
  }

  public final void setCpName(String cpName) {
    this.cpName = cpName;
  }

  public final String getCpName() {
    return cpName;
  }

  public final void setCpTel(String cpTel) {
    this.cpTel = cpTel;
  }

  public final String getCpTel() {
    return cpTel;
  }

  public final void setCharge(Charge charge) {
    this.charge = charge;
  }

  public final Charge getCharge() {
    return charge;
  }

  public final void setChargePoints(List chargePoints) {
    this.chargePoints = chargePoints;
  }

  public final List getChargePoints() {
    return chargePoints;
  }

  public void setClient(BillingClient client) {
    this.client = client;
  }

  public BillingClient getClient() {
    return client;
  }

  public void setFirstActivity(Activity firstActivity) {
    this.firstActivity = firstActivity;
  }

  public Activity getFirstActivity() {
    return firstActivity;
  }

}
