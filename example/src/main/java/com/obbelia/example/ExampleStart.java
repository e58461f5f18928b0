package com.obbelia.example;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.obbelia.android.StandinRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.PaymentServer;

/**
 * Start command: runs the example app under Robolectric against the payment server stand-in and
 * prints each screen. Arguments are system properties: product, price (index in the price list),
 * choice (accept, cancel, alternative) and answer, what the operator does after the SMS: confirm
 * (confirmation SMS), fail (failure SMS), optin (asks for a reply, then confirms), paid (the server
 * is told paid), billfail, nothing. once=true buys a non-consumable; service and secret pick
 * another service than the example's own; service=svc-d pays by carrier billing (see carrierBilling).
 */
@RunWith(StandinRunner.class)
public class ExampleStart {

    @Test
    public void start() throws Exception {
        PaymentServer server = Phone.server();
        Phone phone = new Phone(System.getProperty("operator", "310260"), System.out);
        String service = System.getProperty("service");
        phone.buy(System.getProperty("product", "gold"), !Boolean.getBoolean("once"), service == null ? new String[0]
                : new String[] { "service", service, "secret", System.getProperty("secret") });
        phone.waitFor(() -> phone.host.result.length() > 0 || phone.dialog() != null && phone.dialog().findViewById(4) != null, 20);
        String price = System.getProperty("price");
        if (price != null) {
            phone.click(7);
            ((android.app.AlertDialog) phone.dialog()).getListView().performItemClick(null, Integer.parseInt(price), 0);
            phone.pump();
        }
        String choice = System.getProperty("choice", "accept");
        if (phone.host.result.length() > 0) {
            // nothing left to choose: a bought non-consumable comes back at once
        } else if ("cancel".equals(choice)) {
            phone.cancelDialog();
        } else if ("alternative".equals(choice)) {
            phone.click(11);
        } else {
            phone.click(4);
            phone.waitFor(() -> !phone.sentSms.isEmpty() || phone.find(EditText.class) != null, 20);
            if (!phone.sentSms.isEmpty() || carrierBilling(phone) && phone.waitFor(() -> !phone.sentSms.isEmpty(), 20)) {
                answer(server, phone, System.getProperty("answer", "confirm"));
            }
        }
        phone.finish(60);
        System.out.println("Result: " + phone.host.result.getText());
    }

    /**
     * Carrier billing: types the phone number (msisdn), fills the payment form (email, terms=false
     * leaves the box unticked, receipt and language pick an option) and accepts it; false when
     * form=cancel cancels it.
     */
    private static boolean carrierBilling(Phone phone) {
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

    private static void answer(PaymentServer server, Phone phone, String answer) {
        String sms = phone.sentSms.get(phone.sentSms.size() - 1);
        String shortcode = sms.substring(0, sms.indexOf(':'));
        String[] words = sms.split(" ");
        String code = words[words.length == 3 ? 2 : 6];
        if (server.carrierBilling.mt(code) != null) {
            // carrier billing: the operator sends the PIN SMS, billfail marks the payment failed first
            if ("billfail".equals(answer)) {
                server.markFailed(code);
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
