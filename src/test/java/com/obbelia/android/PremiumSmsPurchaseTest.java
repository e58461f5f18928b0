/*
 * Runs premium-SMS purchases through the example app's Phone. The buy is accepted on view 4, and
 * the SMS it sends is read from sentSms. The payment is then settled in one of several ways: a
 * confirmation SMS, a failure SMS, the server's status for the payment code, or a double opt-in
 * reply. setUp builds the PaymentServer and a phone for operator 310260 that prints nowhere.
 * accept() and result() are the shared helpers. The config test bypasses the phone and feeds
 * ResponseParser its own XML.
 */
package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.ServiceConfig;
import com.obbelia.example.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import standin.PaymentServer;

/** The premium-SMS purchase from the example app's buy button to its callback. */
@RunWith(StandinRunner.class)
public class PremiumSmsPurchaseTest {

    private PaymentServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // Tests use the server only to mark a payment code paid or failed.
        server = Phone.server();
        phone = new Phone("310260", new PrintStream(OutputStream.nullOutputStream()));
    }

    /** Opens the payment dialog, accepts it and waits for the SMS to the price's shortcode. */
    private String accept(String... extras) {
        // The extras are passed straight to buy. doubleOptInReplies uses them to switch the
        // service and its secret, as in "service", "svc-b", "secret", "secret-b".
        phone.buy("gold", true, extras);
        // The payment dialog must exist and hold view 4 before the click.
        assertTrue(phone.waitFor(() -> phone.dialog() != null && phone.dialog().findViewById(4) != null, 20));
        phone.click(4);
        // Each entry in sentSms reads "number: text". Index 0 is this purchase's SMS only while
        // the list was empty beforehand, which is why later tests clear it first.
        assertTrue(phone.waitFor(() -> !phone.sentSms.isEmpty(), 20));
        return phone.sentSms.get(0);
    }

    private String result() {
        // The test fails if the purchase has not finished within 30.
        assertTrue(phone.finish(30));
        return phone.result();
    }

    @Test
    public void confirmationSmsPays() {
        // Broadcasts are switched on before the purchase so the billed status change is sent as
        // PAYMENT_STATUS_CHANGED.
        Obbelia.enablePaymentBroadcast(phone.app, null);
        String sms = accept();
        // The SMS goes to shortcode 12345. Its text is BUYA, service, user, null, product and then
        // the payment code.
        assertTrue(sms.startsWith("12345: BUYA svc-a subscriber-310260 null gold "));
        // An incoming SMS with this text from the same shortcode marks the payment paid.
        phone.receiveSms("12345", "Thank you for your purchase");
        assertTrue(result().startsWith("Paid: status 2, product gold, price 0.99 USD"));

        SQLiteDatabase db = DatabaseManager.getInstance(phone.app).openDatabase();
        // The payment's row is stored as billed, with the price code of gold (A1).
        Message row = (Message) Message.findPending(db).get(0);
        assertEquals(Obbelia.MESSAGE_STATUS_BILLED, row.getBillingStatus());
        assertEquals("A1", row.getPriceCode());
        Intent broadcast = null;
        // The loop keeps the last matching intent, so the assertion below sees the newest status.
        // The default of -1 fails the assertion if the extra is missing.
        for (Intent intent : shadowOf(phone.app).getBroadcastIntents()) {
            if ("com.obbelia.android.PAYMENT_STATUS_CHANGED".equals(intent.getAction())) {
                broadcast = intent;
            }
        }
        assertEquals(Obbelia.MESSAGE_STATUS_BILLED, broadcast.getIntExtra("billing_status", -1));
    }

    /** The live config as ResponseParser reads it, for a sku and the service's children before its prices. */
    private ServiceConfig liveConfig(String sku, String children) throws Exception {
        // The parser is built for svc-a. setSku limits the prices it keeps to one sku, while null
        // keeps them all.
        ResponseParser parser = new ResponseParser(phone.app, "svc-a", "secret-a");
        parser.setSku(sku);
        // The document holds two prices, A1 for gold and A2 for silver. The children argument is
        // inserted just before them.
        return parser.parse(new ByteArrayInputStream(("<mobile_inapp_response version=\"8.0\"><service id=\"svc-a\">"
                + "<info_text><english>Info</english></info_text><legal_text><english>Legal</english></legal_text>" + children
                + "<prices><price code=\"A1\" sku=\"gold\"/><price code=\"A2\" sku=\"silver\"/></prices>"
                + "</service></mobile_inapp_response>").getBytes()));
    }

    @Test
    public void liveConfigKeepsTheAskedSkuAndReadsPastUnknownElements() throws Exception {
        ServiceConfig silver = liveConfig("silver", "");
        // Asking for silver leaves only A2. The null sku keeps both prices, even with an unknown
        // <extra><item/></extra> ahead of them.
        assertEquals(1, silver.getPriceCount());
        assertEquals("A2", silver.getPrice(0).getPrice());
        assertEquals(2, liveConfig(null, "<extra><item/></extra>").getPriceCount());
    }

    @Test
    public void serverStatusPays() {
        // Split on spaces, "12345: BUYA svc-a subscriber-310260 null gold CODE" gives tokens 0 to
        // 6, so index 6 is the payment code.
        String code = accept().split(" ")[6];
        // No confirmation SMS is sent here. The server's status for the code alone must end the
        // purchase as paid.
        server.markPaid(code);
        assertTrue(result().startsWith("Paid: status 2"));
    }

    @Test
    public void failurePatternAndBillfailFail() {
        accept();
        // This text counts as a failure reply and ends the purchase with status 3.
        phone.receiveSms("12345", "Your payment failed");
        assertTrue(result().startsWith("Failed: status 3"));

        // The first purchase has finished, so a new phone runs the server-side failure case.
        phone = new Phone("310260", new PrintStream(OutputStream.nullOutputStream()));
        server.markFailed(accept().split(" ")[6]);
        assertTrue(result().startsWith("Failed: status 3"));
    }

    @Test
    public void lateSendFailureOfAnEarlierSmsLeavesTheNextPayment() throws Exception {
        accept();
        // This keeps the first SMS's sent callback so it can be fired after the next purchase has
        // begun.
        PendingIntent first = phone.sentIntent;
        phone.receiveSms("12345", "Thank you for your purchase");
        assertTrue(result().startsWith("Paid: status 2"));

        // Clearing the list makes accept() return the second purchase's SMS at index 0.
        phone.sentSms.clear();
        accept();
        // the radio reports only now that the first SMS failed
        first.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        phone.receiveSms("12345", "Thank you for your purchase");
        // The late failure of the earlier SMS must not change the second payment, which still ends
        // paid.
        assertTrue(result().startsWith("Paid: status 2"));
    }

    @Test
    public void cancelAndAlternativeMethod() {
        phone.buy("gold", true);
        assertTrue(phone.waitFor(() -> phone.dialog() != null && phone.dialog().findViewById(4) != null, 20));
        // Cancelling the dialog before accepting ends the purchase with status 0.
        phone.cancelDialog();
        assertTrue(result().startsWith("Canceled: status 0"));

        phone.buy("gold", true);
        assertTrue(phone.waitFor(() -> phone.dialog() != null && phone.dialog().findViewById(11) != null, 20));
        // View 11 ends with status 4. No SMS is sent, so the list stays empty.
        phone.click(11);
        assertTrue(result().startsWith("Use another payment method: status 4"));
        assertTrue(phone.sentSms.isEmpty());
    }

    @Test
    public void doubleOptInReplies() {
        // svc-b bills through shortcode 23456 at 2.99 USD.
        accept("service", "svc-b", "secret", "secret-b");
        phone.receiveSms("23456", "Reply YES 42 to confirm your purchase");
        assertTrue(phone.waitFor(() -> phone.sentSms.size() == 2, 10));
        // The reply goes to 23457 and repeats the word and number from the prompt: "YES 42".
        assertEquals("23457: YES 42", phone.sentSms.get(1));
        phone.receiveSms("23456", "Thank you for your purchase");
        assertTrue(result().startsWith("Paid: status 2, product gold, price 2.99 USD"));
    }

    @Test
    public void boughtNonConsumableReturnsAtOnce() {
        // sword is bought with false, and the second purchase below is expected to complete
        // without a new SMS.
        String[] serviceC = { "service", "svc-c", "secret", "secret-c" };
        phone.buy("sword", false, serviceC);
        assertTrue(phone.waitFor(() -> phone.dialog() != null && phone.dialog().findViewById(4) != null, 20));
        phone.click(4);
        assertTrue(phone.waitFor(() -> !phone.sentSms.isEmpty(), 20));
        phone.receiveSms("34567", "Thank you for your purchase");
        assertTrue(result().startsWith("Paid: status 2, product sword"));

        phone.sentSms.clear();
        // For a sword already bought, the purchase returns Paid at once, with no dialog click and
        // no SMS.
        phone.buy("sword", false, serviceC);
        assertTrue(result().startsWith("Paid: status 2, product sword"));
        assertTrue(phone.sentSms.isEmpty());
    }
}
