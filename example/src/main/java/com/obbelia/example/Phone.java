package com.obbelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.ObbeliaService;
import com.obbelia.android.StatusUpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.PaymentServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the example app under Robolectric: a SIM of the given operator, the
 * bound and started ObbeliaService, the started StatusUpdateService and its alarms, the data
 * connection, the activity result, SMS sent and received. It prints each screen as it shows.
 */
public final class Phone {
    private static PaymentServer server;

    /** The payment server stand-in, started once. */
    public static synchronized PaymentServer server() throws Exception {
        if (server == null) {
            server = new PaymentServer().start();
        }
        return server;
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> sentSms = new ArrayList<String>();
    public ExampleActivity host;
    /** The example game, once play opened it. */
    public ExampleGame game;
    /** The result code the radio gives each sent SMS's sent intent (Activity.RESULT_OK: sent); null: none. */
    public Integer smsResult;
    /** The sent intent of the last SMS sent, for a send result the radio gives late. */
    public PendingIntent sentIntent;
    public ObbeliaActivity payment;
    private ActivityController<ObbeliaActivity> paymentController;
    private ServiceController<ObbeliaService> service;
    private final PrintStream out;
    private Object lastScreen;
    private String lastToast;
    private int startId;
    private int requestCode;
    private NetworkInfo network;
    private final Dialog[] managed = new Dialog[16];

    public Phone(String simOperator, PrintStream out) {
        this.out = out;
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS", "android.permission.SEND_SMS");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator(simOperator);
        shadowOf(telephony).setSubscriberId("subscriber-" + simOperator);
        shadowOf(telephony).setDeviceId("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        service = Robolectric.buildService(ObbeliaService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObbeliaService.class),
                service.get().onBind(null));
    }

    /** Opens the example app and taps its buy button; extras such as the service go with it. */
    public void buy(String product, boolean consumable, String... extras) {
        Intent intent = new Intent(app, ExampleActivity.class).putExtra("product", product)
                .putExtra("consumable", consumable);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        host = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        host.findViewById(1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        requestCode = request.requestCode;
        paymentController = Robolectric.buildActivity(ObbeliaActivity.class, request.intent).setup();
        payment = paymentController.get();
        pump();
    }

    /** Opens the example game, which buys this charge point ("force": even when it is paid). */
    public ExampleGame play(String code, boolean force) {
        Intent intent = new Intent(app, ExampleGame.class).putExtra("code", code).putExtra("force", force);
        game = Robolectric.buildActivity(ExampleGame.class, intent).setup().get();
        pump();
        return game;
    }

    /** Taps the game's buy button and waits for the outcome it shows ("" when none comes). */
    public String buyInGame() {
        sentSms.clear();
        game.result.setText("");
        out.println("Tap: Buy");
        game.findViewById(1).performClick();
        waitFor(() -> game.result.length() > 0, 30);
        return game.result.getText().toString();
    }

    /** Lets the looper, the started services and the finished payment activity move on. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (StatusUpdateService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(StatusUpdateService.class, started).create().startCommand(0, ++startId);
            } else {
                service.withIntent(started).startCommand(0, ++startId);
            }
        }
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        if (sms.getLastSentTextMessageParams() != null) {
            ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
            sms.clearLastSentTextMessageParams();
            sentIntent = sent.getSentIntent();
            sentSms.add(sent.getDestinationAddress() + ": " + sent.getText());
            if (server != null) {
                server.receiveSms(sent.getDestinationAddress(), sent.getText());
            }
            out.println("SMS sent to " + sent.getDestinationAddress() + ": " + sent.getText());
            if (smsResult != null && sent.getSentIntent() != null) {
                out.println("Radio: " + (smsResult == Activity.RESULT_OK ? "sent" : "failed, code " + smsResult));
                try {
                    sent.getSentIntent().send(smsResult);
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (int id = 0; payment != null && id < managed.length; id++) {
            // Android's removeDialog dismisses the dialog; Robolectric's only forgets it
            Dialog now = shadowOf(payment).getDialogById(id);
            if (managed[id] != null && managed[id] != now && managed[id].isShowing()) {
                managed[id].dismiss();
            }
            managed[id] = now;
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            out.println("Toast: " + toast);
        }
        Intent opened = shadowOf(app).getNextStartedActivity();
        if (opened != null && Intent.ACTION_VIEW.equals(opened.getAction())) {
            out.println("Opens: " + opened.getData());
        }
        Dialog dialog = dialog();
        if (dialog != null && dialog != lastScreen) {
            lastScreen = dialog;
            out.println("Screen: " + screen());
        }
        if (payment != null && payment.isFinishing()) {
            ShadowActivity finished = shadowOf(payment);
            payment = null;
            paymentController.pause().stop().destroy();
            shadowOf(host).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
            out.println("App: " + host.result.getText());
        }
    }

    /** The next alarm goes off: the clock moves on to its time and its intent is sent. */
    public void alarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        long wait = Math.max(0, next.triggerAtTime - System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        alarms.fireAlarm(next);
        pump();
    }

    /** Turns the data connection off (no active network) or back on. */
    public void dataConnection(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
    }

    /** Pumps until the condition holds or the time (in real seconds) runs out. */
    public boolean waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** What the example app shows of the last payment's response. */
    public String result() {
        return host.result.getText().toString();
    }

    /**
     * Waits for the app's result; a closing message dialog or the receipt on the way is answered with OK,
     * a dialog without that button (the loading dialog an offer that is not billed leaves) with back.
     */
    public boolean finish(int seconds) {
        waitFor(() -> host.result.length() > 0 || shows(301) || dialog() != null && dialog().findViewById(4) == null
                && dialog().findViewById(6) != null && dialog().findViewById(6).isShown(), seconds);
        if (host.result.length() == 0 && dialog() != null) {
            if (shows(301) || shows(6)) {
                click(shows(301) ? 4 : 6);
            } else {
                cancelDialog();
            }
        }
        return waitFor(() -> host.result.length() > 0, 10);
    }

    /** The dialog showing on top, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The texts of the dialog on top, buttons in brackets. */
    public String screen() {
        Dialog dialog = dialog();
        StringBuilder text = new StringBuilder();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            text.append(data != null ? data.data.replaceAll("<[^>]*>", "") : url == null ? "" : url).append(" | ");
        } else if (view instanceof android.widget.CompoundButton) {
            text.append(((android.widget.CompoundButton) view).isChecked() ? "[x] " : "[ ] ").append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof android.widget.Spinner) {
            text.append('<').append(((android.widget.Spinner) view).getSelectedItem()).append("> | ");
        } else if (view instanceof android.widget.Button) {
            text.append('[').append(((TextView) view).getText()).append("] ");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            text.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Whether the dialog on top holds a view with this id (301: the receipt's text). */
    public boolean shows(int id) {
        return dialog() != null && dialog().findViewById(id) != null;
    }

    /** The widget page's WebView in the dialog on top (its bridge attached), or null. */
    public WebView page() {
        View view = dialog() == null ? null : dialog().findViewById(1);
        return view instanceof WebView && shadowOf((WebView) view).getJavascriptInterface("ObbeliaAndroid") != null
                ? (WebView) view : null;
    }

    /**
     * The page's JavaScript calls ObbeliaAndroid.method(args): as WebView allows since API 17, only
     * a method marked @JavascriptInterface is reachable.
     */
    public void callPage(String method, Object... args) throws Exception {
        Object bridge = shadowOf(page()).getJavascriptInterface("ObbeliaAndroid");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                out.println("Page calls ObbeliaAndroid." + method + Arrays.toString(args));
                // as on a device, the page's calls come in on the bridge's own thread
                FutureTask<Object> call = new FutureTask<Object>(() -> m.invoke(bridge, args));
                new Thread(call, "JavaBridge").start();
                call.get();
                pump();
                return;
            }
        }
        throw new NoSuchMethodException("the page cannot call ObbeliaAndroid." + method);
    }

    /** Taps the button or text with this text in the dialog on top. */
    public void clickText(String text) {
        ArrayList<View> found = new ArrayList<View>();
        dialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        out.println("Tap: " + text);
        found.get(0).performClick();
        pump();
    }

    /** The first view of this type in the dialog on top, or null. */
    public <T extends View> T find(Class<T> type) {
        Dialog dialog = dialog();
        return dialog == null ? null : find(dialog.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the text into the first input of the dialog on top. */
    public void type(String text) {
        out.println("Type: " + text);
        find(android.widget.EditText.class).setText(text);
    }

    /** Types the text into the input with this id in the dialog on top. */
    public void type(int id, String text) {
        out.println("Type: " + text);
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    /** Taps item n (0 is the first) of the list dialog on top. */
    public void pick(int n) {
        out.println("Tap: item " + n);
        ((android.app.AlertDialog) dialog()).getListView().performItemClick(null, n, n);
        pump();
    }

    /** Taps accept (4) and waits for the dialog that follows, holding a view with this id. */
    public boolean accept(int nextId) {
        Dialog before = dialog();
        click(4);
        return waitFor(() -> dialog() != before && shows(nextId), 20);
    }

    /** Taps the view with this id in the dialog on top. */
    public void click(int id) {
        View view = dialog().findViewById(id);
        out.println("Tap: " + (view instanceof TextView ? ((TextView) view).getText() : "#" + id));
        view.performClick();
        pump();
    }

    public void cancelDialog() {
        out.println("Back");
        dialog().cancel();
        pump();
    }

    /** An SMS arrives, as the radio delivers it: an SMS_RECEIVED broadcast with one PDU. */
    public void receiveSms(String from, String body) {
        out.println("SMS received from " + from + ": " + body);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu(from, body) }).putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        pump();
    }

    /** An SMS-DELIVER PDU: no SMSC, the sender's digits, UCS-2 text. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        byte[] time = { 0x62, 0x21, 0x61, 0x11, 0x00, 0x00, 0x00 };
        pdu.write(time, 0, time.length);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    public static boolean finished(Activity activity) {
        return activity == null || activity.isFinishing();
    }
}
