package com.obbelia.example;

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
 * another service than the example's own; offline=true turns the data connection off.
 */
@RunWith(StandinRunner.class)
public class ExampleStart {

    @Test
    public void start() throws Exception {
        PaymentServer server = Phone.server();
        Phone phone = new Phone(System.getProperty("operator", "310260"), System.out);
        if (Boolean.getBoolean("offline")) {
            phone.dataConnection(false);
        }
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
            phone.waitFor(() -> !phone.sentSms.isEmpty(), 20);
            answer(server, phone, System.getProperty("answer", "confirm"));
        }
        phone.finish(60);
        System.out.println("Result: " + phone.host.result.getText());
    }

    private static void answer(PaymentServer server, Phone phone, String answer) {
        String sms = phone.sentSms.get(phone.sentSms.size() - 1);
        String shortcode = sms.substring(0, sms.indexOf(':'));
        String code = sms.split(" ")[6];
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
