package com.obbelia.example;

import android.app.Activity;
import android.app.Dialog;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.obbelia.android.Obbelia;
import com.obbelia.android.StandinRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.PaymentServer;

/**
 * Start command: runs the example app under Robolectric against the payment server stand-in and
 * prints each screen. Arguments are system properties: product, price (index in the price list),
 * choice (accept, cancel, alternative) and answer, what the operator does after the SMS: confirm
 * (confirmation SMS), fail (failure SMS), optin (asks for a reply, then confirms), paid (the server
 * is told paid), billfail, nothing. once=true buys a non-consumable; service and secret pick
 * another service than the example's own. device=tablet runs on a tablet; page (success, failed,
 * close) is what the web widget's page calls; offer (N, decline, back) answers the offers dialog,
 * answer then tells the server of the offer (paid default, billfail, nothing); times=N buys N times;
 * history=true opens the purchase history from the receipt; offline=true turns the data connection
 * off. locale (qualifiers such as de-rDE) is the phone's language, resources a resource path for
 * Obbelia.setResourcePath, logging=true turns the library's logger on and prints its lines at the end;
 * service=svc-d pays by carrier billing (see carrierBilling); service=svc-card pays by card (see card).
 * Carrier game billing: charge=CODE plays the example game instead (see game); game=NAME has the
 * example app start the carrier SDK under that name first (service=svc-m bills through it); sms
 * (sent, failed, none) is what the radio reports of each SMS sent, sent by default for either.
 */
@RunWith(StandinRunner.class)
public class ExampleStart {

    @Test
    public void start() throws Exception {
        PaymentServer server = Phone.server();
        if ("tablet".equals(System.getProperty("device"))) {
            RuntimeEnvironment.setQualifiers("xlarge");
        }
        if (System.getProperty("locale") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("locale"));
        }
        Phone phone = new Phone(System.getProperty("operator", "310260"), System.out);
        if (Boolean.getBoolean("offline")) {
            phone.dataConnection(false);
        }
        if (System.getProperty("resources") != null) {
            Obbelia.setResourcePath(phone.app, System.getProperty("resources"));
        }
        Obbelia.setLoggingEnabled(Boolean.getBoolean("logging"));
        if ("svc-card".equals(System.getProperty("service"))) {
            // the card service's accounts: another one, and this phone's own with a card unless card=add
            server.cardBilling.addAccount("other@example.com", "pass-other", "5500000000000004", "321", null);
            if (!"add".equals(System.getProperty("card", "add"))) {
                server.cardBilling.addAccount("me@example.com", "pass-me", "4111111111111111", "123",
                        "subscriber-" + System.getProperty("operator", "310260"));
            }
        }
        String sms = System.getProperty("sms", System.getProperty("charge") != null || System.getProperty("game") != null ? "sent" : "none");
        phone.smsResult = "sent".equals(sms) ? Integer.valueOf(Activity.RESULT_OK)
                : "failed".equals(sms) ? Integer.valueOf(SmsManager.RESULT_ERROR_GENERIC_FAILURE) : null;
        if (System.getProperty("charge") != null) {
            game(phone);
            carrier(server, phone);
            return;
        }
        for (int i = Integer.getInteger("times", 1); i > 0; i--) {
            buy(server, phone);
        }
        System.out.println("Result: " + phone.host.result.getText());
        // the usage statistics session the finished payment screens uploaded
        if (phone.waitFor(() -> !server.stats().isEmpty(), 10)) {
            Matcher event = Pattern.compile("\"e\":\"([^\"]*)\"").matcher(server.stats().get(0));
            StringBuilder events = new StringBuilder("Stats received, events:");
            while (event.find()) {
                events.append(' ').append(event.group(1)).append(';');
            }
            System.out.println(events);
        }
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("ObbeliaInApp")) {
            System.out.println("Log: " + log.msg);
        }
        if (System.getProperty("game") != null) {
            carrier(server, phone);
        }
    }

    /**
     * The example game: buys charge point CODE by SMS times=N times (force=true: even when it is
     * paid), then leaves by its exit button when exit=true.
     */
    private static void game(Phone phone) {
        ExampleGame game = phone.play(System.getProperty("charge"), Boolean.getBoolean("force"));
        System.out.println("Game: " + ((TextView) game.findViewById(3)).getText());
        for (int i = Integer.getInteger("times", 1); i > 0; i--) {
            String outcome = phone.buyInGame();
            System.out.println("Game: " + outcome + (phone.sentSms.isEmpty() ? ", no SMS sent" : ""));
        }
        if (Boolean.getBoolean("exit")) {
            System.out.println("Tap: Exit");
            game.findViewById(2).performClick();
            System.out.println("Game: " + (Phone.finished(game) ? "closed" : "still open"));
        }
    }

    /** What the server heard of carrier game billing: the library's notices, the carrier SDK's log uploads. */
    private static void carrier(PaymentServer server, Phone phone) {
        phone.waitFor(() -> !server.gameBilling.logs().isEmpty() && (System.getProperty("game") == null
                || !server.gameBilling.notices().isEmpty()), 10);
        for (Map<String, String> notice : server.gameBilling.notices()) {
            System.out.println("Server notified: " + notice);
        }
        for (String log : server.gameBilling.logs()) {
            System.out.println("Carrier log: " + log);
        }
    }

    private static void buy(PaymentServer server, Phone phone) throws Exception {
        phone.sentSms.clear();
        String service = System.getProperty("service");
        phone.buy(System.getProperty("product", "gold"), !Boolean.getBoolean("once"), service == null ? new String[0]
                : new String[] { "service", service, "secret", System.getProperty("secret"), "game", System.getProperty("game") });
        phone.waitFor(() -> phone.host.result.length() > 0 || !phone.sentSms.isEmpty() || phone.page() != null
                || phone.dialog() != null && phone.dialog().findViewById(4) != null, 20);
        String price = System.getProperty("price");
        if (price != null) {
            phone.click(7);
            ((android.app.AlertDialog) phone.dialog()).getListView().performItemClick(null, Integer.parseInt(price), 0);
            phone.pump();
        }
        String choice = System.getProperty("choice", "accept");
        if (phone.host.result.length() > 0) {
            // nothing left to choose: a bought non-consumable comes back at once
        } else if (phone.page() != null) {
            page(phone, System.getProperty("page", "success"));
        } else if ("cancel".equals(choice)) {
            phone.cancelDialog();
            offers(server, phone, System.getProperty("offer", "decline"));
        } else if ("alternative".equals(choice)) {
            phone.click(11);
        } else if (phone.shows(1013)) {
            card(server, phone, System.getProperty("card", "add"));
        } else {
            if (phone.sentSms.isEmpty()) {
                phone.click(4);
            }
            phone.waitFor(() -> !phone.sentSms.isEmpty() || phone.find(EditText.class) != null, 20);
            if (!phone.sentSms.isEmpty() || carrierBilling(phone) && phone.waitFor(() -> !phone.sentSms.isEmpty(), 20)) {
                answer(server, phone, System.getProperty("answer", "confirm"));
            }
            if (Boolean.getBoolean("history") && phone.waitFor(() -> phone.shows(301), 20)) {
                phone.clickText("See purchase history");
                phone.click(4);
            }
        }
        phone.finish(60);
    }

    /** The widget page (it runs no script here) calls the bridge as the page would. */
    private static void page(Phone phone, String page) throws Exception {
        if ("success".equals(page)) {
            phone.callPage("onSuccess", "1", "1", "1.99", "USD", "undefined");
        } else {
            phone.callPage("failed".equals(page) ? "onFailed" : "onClose");
        }
    }

    /** The offers dialog, when it shows: picks offer N (1 is the first), declines, or goes back. */
    private static void offers(PaymentServer server, Phone phone, String offer) {
        phone.waitFor(() -> phone.host.result.length() > 0 || phone.shows(44)
                && phone.dialog().findViewById(41).getVisibility() != View.VISIBLE, 20);
        if (phone.host.result.length() > 0) {
            return;
        }
        System.out.println("Offers: " + phone.screen());
        if ("back".equals(offer)) {
            phone.cancelDialog();
        } else if ("decline".equals(offer)) {
            phone.click(6);
        } else {
            int n = Integer.parseInt(offer);
            System.out.println("Tap: offer " + n);
            ((ListView) phone.dialog().findViewById(44)).performItemClick(null, n, n - 1);
            phone.waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("/api/offers/notify")), 20);
            String answer = System.getProperty("answer", "paid");
            String code = server.last(System.getProperty("service")).code;
            if ("billfail".equals(answer)) {
                server.markFailed(code);
            } else if (!"nothing".equals(answer)) {
                server.markPaid(code);
            }
        }
    }

    /**
     * Carrier billing: types the phone number (msisdn), fills the payment form (email, terms=false
     * leaves the box unticked, receipt and language pick an option) and accepts it; false when
     * form=cancel cancels it.
     */
    private static boolean carrierBilling(Phone phone) {
        if (phone.find(EditText.class) == null) {
            return false; // no phone-number prompt: the payment ended already
        }
        phone.type(System.getProperty("msisdn", "5550100123"));
        accept(phone, () -> phone.type("5550100123"));
        phone.waitFor(() -> phone.find(CheckBox.class) != null, 20);
        if ("cancel".equals(System.getProperty("form"))) {
            phone.click(5);
            return false;
        }
        phone.type(System.getProperty("email", "me@example.com"));
        phone.find(CheckBox.class).setChecked(!"false".equals(System.getProperty("terms")));
        ((RadioButton) phone.find(RadioGroup.class).getChildAt(Integer.getInteger("receipt", 0))).setChecked(true);
        phone.find(Spinner.class).setSelection(Integer.getInteger("language", 0));
        accept(phone, () -> {
            System.out.println("Tick: " + phone.find(CheckBox.class).getText());
            phone.find(CheckBox.class).setChecked(true);
        });
        return true;
    }

    /** Taps the form's accept button; a refused entry is shown, mended and accepted again. */
    private static void accept(Phone phone, Runnable mend) {
        Dialog form = phone.dialog();
        phone.click(4);
        if (phone.dialog() == form) {
            System.out.println("Screen: " + phone.screen());
            mend.run();
            phone.click(4);
        }
    }

    /**
     * Card billing (a card dialog shows): the server is told paid (answer=paid, the default), failed
     * (billfail) or nothing. card=add (default) fills in the new card's form; stored pays with this
     * phone's card; login logs in to another account (a wrong password first) and verifies its card's
     * CVV; forgot recovers that account's password first; account creates a new account.
     */
    private static void card(PaymentServer server, Phone phone, String card) {
        String code = server.last(System.getProperty("service")).code;
        String answer = System.getProperty("answer", "paid");
        if ("billfail".equals(answer)) {
            server.markFailed(code);
        } else if (!"nothing".equals(answer)) {
            server.markPaid(code);
        }
        if ("login".equals(card) || "forgot".equals(card)) {
            phone.click(6);
            phone.pick(1);
            if ("forgot".equals(card)) {
                phone.click(6);
                phone.type("other@example.com");
                phone.accept(1013);
                System.out.println("New password: " + server.cardBilling.accounts.get("other@example.com").password);
                phone.click(6);
                phone.pick(1);
            }
            phone.type(1010, "other@example.com");
            phone.type(1011, "wrong");
            phone.accept(1010);
            phone.type(server.cardBilling.accounts.get("other@example.com").password);
            phone.accept(1010);
            phone.type("321");
            phone.click(4);
        } else if ("account".equals(card)) {
            phone.click(6);
            phone.pick(2);
            phone.type(1010, "new@example.com");
            phone.type(1011, "pass-new");
            phone.type(1012, "pass-new");
            phone.accept(1002);
            cardForm(phone);
        } else if ("add".equals(card)) {
            phone.accept(1002);
            cardForm(phone);
        } else {
            phone.click(4);
        }
    }

    /**
     * The new card's form: holder, number, expiry and CVV (number, expiry, cvv; refused ones are
     * shown, then good ones typed), a state from the card-state list, the zip.
     */
    private static void cardForm(Phone phone) {
        phone.type(1001, "Ann Lee");
        phone.type(1002, System.getProperty("number", "4111111111111111"));
        phone.type(1003, System.getProperty("expiry", "12/30"));
        phone.type(1004, System.getProperty("cvv", "123"));
        phone.click(1005);
        phone.pick(5);
        phone.type(1007, "94105");
        accept(phone, () -> {
            for (int id = 1002; id <= 1004; id++) {
                TextView field = (TextView) phone.dialog().findViewById(id);
                if (field.getError() != null) {
                    System.out.println("Refused: " + field.getHint() + ": " + field.getError());
                }
            }
            phone.type(1002, "4111111111111111");
            phone.type(1003, "12/30");
            phone.type(1004, "123");
        });
    }

    private static void answer(PaymentServer server, Phone phone, String answer) {
        String sms = phone.sentSms.get(phone.sentSms.size() - 1);
        String shortcode = sms.substring(0, sms.indexOf(':'));
        String[] words = sms.split(" ");
        if (words.length != 3 && words.length < 7) {
            return; // the carrier game billing SDK's SMS: the radio's send result is the outcome
        }
        String code = words[words.length == 3 ? 2 : 6];
        if (server.carrierBilling.mt(code) != null) {
            // carrier billing: the server is told paid (or failed), then the operator sends the PIN SMS
            if ("billfail".equals(answer)) {
                server.markFailed(code);
            } else if ("confirm".equals(answer)) {
                server.markPaid(code);
            }
            if (!"nothing".equals(answer)) {
                phone.receiveSms(shortcode, server.carrierBilling.mt(code));
            }
            return;
        }
        if ("optin".equals(answer)) {
            phone.receiveSms(shortcode, "Reply YES 42 to confirm your purchase");
            phone.waitFor(() -> phone.sentSms.size() > 1, 10);
            answer = "confirm";
        }
        if ("confirm".equals(answer)) {
            phone.receiveSms(shortcode, "Thank you for your purchase");
        } else if ("fail".equals(answer)) {
            phone.receiveSms(shortcode, "Your payment failed");
        } else if ("paid".equals(answer)) {
            server.markPaid(code);
        } else if ("billfail".equals(answer)) {
            server.markFailed(code);
        }
    }
}
