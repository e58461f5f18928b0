package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.obbelia.android.lib.model.ServiceConfig;
import com.obbelia.example.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import standin.PaymentServer;

/** Carrier billing (svc-d, billing_type dcb) from the example app's buy button: the server's actions run in turn. */
@RunWith(StandinRunner.class)
public class CarrierBillingTest {

    private PaymentServer server;
    private Phone phone;

    /** A purchase on a new phone: accepts the payment dialog and waits for the phone-number prompt (ui_prompt). */
    private EditText prompt() throws Exception {
        server = Phone.server();
        phone = new Phone("310260", new PrintStream(OutputStream.nullOutputStream()));
        phone.buy("gold", true, "service", "svc-d", "secret", "secret-d");
        assertTrue(phone.waitFor(() -> phone.dialog() != null && phone.dialog().findViewById(4) != null, 20));
        phone.click(4);
        assertTrue(phone.waitFor(() -> phone.find(EditText.class) != null, 20));
        return phone.find(EditText.class);
    }

    /** Enters the number and waits for the payment form (ui_dialog); returns the payment code. */
    private String form() throws Exception {
        prompt().setText("5550100123");
        phone.click(4);
        assertTrue(phone.waitFor(() -> phone.find(CheckBox.class) != null, 20));
        return server.last("svc-d").code;
    }

    private String result() {
        assertTrue(phone.finish(30));
        return phone.result();
    }

    @Test
    public void formAndPinSmsPay() throws Exception {
        EditText number = prompt();
        number.setText("123");
        phone.click(4);
        assertTrue(phone.screen().contains("Enter the 10 digits of your phone number"));
        number.setText("5550100123");
        phone.click(4);
        assertTrue(phone.waitFor(() -> phone.find(CheckBox.class) != null, 20));
        phone.type("me@example.com");
        ((RadioButton) phone.find(RadioGroup.class).getChildAt(1)).setChecked(true);
        phone.find(Spinner.class).setSelection(1);
        phone.click(4);
        assertTrue(phone.screen().contains("Accept the terms to pay"));
        phone.find(CheckBox.class).setChecked(true);
        phone.click(4);

        assertTrue(phone.waitFor(() -> !phone.sentSms.isEmpty(), 20));
        String code = phone.sentSms.get(0).substring("45678: PAY ".length());
        server.markPaid(code);
        phone.receiveSms("45678", server.carrierBilling.mt(code));
        assertTrue(result().startsWith("Paid: status 2, product gold, price 1.49 USD, payment code " + code));
        String verify = "";
        for (String request : server.requests()) {
            verify = request.contains("/api/dcb/verify?") ? request : verify;
        }
        assertTrue(verify, verify.contains("/api/dcb/verify?content=Your%20PIN%20is%20") && verify.contains("&email=me%40example.com&language=es&payment_code="
                + code + "&receipt=email&terms=true&sig="));
    }

    @Test
    public void eventKeepsTheActionsAfterAnActionWithAnotherChild() throws Exception {
        ServiceConfig config = new ServiceConfig("svc-d", "secret-d");
        new PaymentResponseParser(RuntimeEnvironment.getApplication(), config, null).parse(new ByteArrayInputStream((
                "<payment status=\"pending\" final=\"false\"><events><event type=\"mt\" pattern=\"PIN\">"
                + "<action type=\"mo\" name=\"a\"><note>text</note></action><action type=\"mo\" name=\"b\"/>"
                + "</event></events></payment>").getBytes()));
        assertEquals(2, ((TriggerAction) config.pollDcbAction()).reactionCount());
    }

    @Test
    public void serverFailedStatusFailsAndNumberIsRemembered() throws Exception {
        String code = form();
        phone.find(CheckBox.class).setChecked(true);
        phone.type("me@example.com");
        phone.click(4);
        assertTrue(phone.waitFor(() -> !phone.sentSms.isEmpty(), 20));
        server.markFailed(code);
        phone.receiveSms("45678", server.carrierBilling.mt(code));
        assertTrue(result().startsWith("Failed: status 3"));

        // the next prompt shows the number accepted last; cancelled before confirm, no cancel action
        assertEquals("5550100123", prompt().getText().toString());
        phone.click(5);
        assertTrue(result().startsWith("Canceled: status 0"));
        assertEquals("start", server.carrierBilling.step(server.last("svc-d").code));
    }

    @Test
    public void cancellingTheFormSendsTheCancelAction() throws Exception {
        String code = form();
        phone.click(5);
        assertTrue(result().startsWith("Canceled: status 0"));
        // the action thread runs the cancel action once it left its loop
        assertTrue(phone.waitFor(() -> "cancel".equals(server.carrierBilling.step(code)), 10));
        assertTrue(phone.sentSms.isEmpty());
    }

    /** A step's request stops at its cancel: one cancelled before it is built, one between its retries. */
    @Test
    public void cancelStopsARequestAndItsRetries() throws Exception {
        Phone.server();
        HttpPoller early = new HttpPoller(RuntimeEnvironment.getApplication()) { };
        early.cancel();
        // the stand-in answers this request, so only the cancel makes it fail
        assertNotNull(early.execute(new HttpRequest("https://api.payments.example/")).error);

        HttpPoller retrying = new HttpPoller(RuntimeEnvironment.getApplication()) { };
        new Thread(() -> { try { Thread.sleep(300); } catch (InterruptedException e) { } retrying.cancel(); }).start();
        long start = System.currentTimeMillis();
        // nothing listens on port 9: the 18 attempts, 200 ms apart, would take over 3 s
        assertNotNull(retrying.execute(new HttpRequest("http://127.0.0.1:9/", null, 18, 2000, 200)).error);
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
