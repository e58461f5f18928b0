/*
 * Tests the public API calls that go to the payment server for svc-a, the settling of pending
 * payments by alarm and by billing SMS, and the fallback to the offline XML. setUp resets the
 * server, makes a Phone on operator 310260 and empties the messages table, so each test starts
 * with no payments anywhere. pendingPurchase runs the example app's buy flow up to a pending
 * result and returns the payment code. broadcasts filters the intents Robolectric recorded.
 * offMainThread runs calls that wait for the main thread on another thread while the phone keeps
 * the main thread running.
 */
package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;
import com.obbelia.android.lib.model.PendingPayments;
import com.obbelia.android.lib.model.ServiceConfig;
import com.obbelia.example.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import standin.Payment;
import standin.PaymentServer;

/**
 * The public API's calls to the payment server for the example app's bundled service svc-a; pending
 * payments settled in the background; the offline config when the live one fails.
 */
@RunWith(StandinRunner.class)
public class ObbeliaServerApiTest {

    /**
     * The user the server's svc-a payments must belong to for this phone; a payment added for
     * someone-else must not appear in its history.
     */
    private static final String USER = "subscriber-310260";

    private PaymentServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = Phone.server();
        // reset clears payments added to the server by earlier tests.
        server.reset();
        phone = new Phone("310260", new PrintStream(OutputStream.nullOutputStream()));
        // one database serves the whole test run: each test starts with no payments
        DatabaseManager.getInstance(phone.app).openDatabase().delete("messages", null, null);
        DatabaseManager.getInstance(phone.app).closeDatabase();
    }

    @Test
    public void purchaseHistoryMergesTheServersPayments() {
        // Two payments are added for USER and one for another user. Only USER's two come back:
        // gold with status 2 (confirmed) and silver with status 1 (not confirmed).
        server.addPayment("svc-a", USER, "gold", "A1", Payment.CONFIRMED);
        server.addPayment("svc-a", USER, "silver", "A2", Payment.NOTCONFIRMED);
        server.addPayment("svc-a", "someone-else", "gold", "A1", Payment.CONFIRMED);

        List<String> history = describe(Obbelia.getPurchaseHistory(phone.app));
        assertEquals(2, history.size());
        assertTrue(history.contains("gold 2 0.99 USD 100 coins"));
        assertTrue(history.contains("silver 1 1.99 USD 250 coins"));
        // a second fetch adds nothing twice
        assertEquals(history, describe(Obbelia.getPurchaseHistory(phone.app, 5000)));
    }

    /**
     * Turns each response into a string of product, status, amount, currency, credits and credit
     * name, so lists compare by value. Each element is cast to PaymentResponse.
     */
    private static List<String> describe(List responses) {
        List<String> list = new ArrayList<String>();
        for (Object o : responses) {
            PaymentResponse r = (PaymentResponse) o;
            list.add(r.getProductName() + " " + r.getBillingStatus() + " " + r.getPriceAmount() + " "
                    + r.getPriceCurrency() + " " + r.getCreditAmount() + " " + r.getCreditName());
        }
        return list;
    }

    @Test
    public void paymentResponsePollsAPendingPayment() {
        // A pending message is saved directly; its getRequestId is the code passed to markPaid
        // below.
        Message message = new MessageBuilder(new ServiceConfig("svc-a", "secret-a")).withUserId(USER)
                .withProduct("gold", 0).build();
        message.setBillingStatus(Obbelia.MESSAGE_STATUS_PENDING);
        SQLiteDatabase db = DatabaseManager.getInstance(phone.app).openDatabase();
        message.save(db);

        // Each call asks the server. The status is 1 while pending and 2 after markPaid, and the
        // new status is written to the stored row, as findById then shows.
        assertEquals(1, Obbelia.getPaymentResponse(phone.app, message.getRowId()).getBillingStatus());
        server.markPaid(message.getRequestId());
        assertEquals(2, Obbelia.getPaymentResponse(phone.app, message.getRowId()).getBillingStatus());
        assertEquals(2, Message.findById(db, message.getRowId()).getBillingStatus());
        // The database is closed only after findById has read the row.
        DatabaseManager.getInstance(phone.app).closeDatabase();

        // An unknown row id throws IllegalArgumentException with a message naming the id.
        try {
            Obbelia.getPaymentResponse(phone.app, 4242);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Message with id=4242 not found", e.getMessage());
        }
    }

    @Test
    public void nonConsumableStatusComesFromTheServersListByProduct() {
        // A not-confirmed server payment leaves the status at not sent.
        server.addPayment("svc-a", USER, "shield", null, Payment.NOTCONFIRMED);
        assertEquals(Obbelia.MESSAGE_STATUS_NOT_SENT, Obbelia.getNonConsumablePaymentStatus(phone.app, "shield"));

        server.addPayment("svc-a", USER, "sword", null, Payment.CONFIRMED);
        // The local status is not sent before the server lookup and billed after it, so
        // getNonConsumablePaymentStatus stores the server's result locally.
        assertEquals(Obbelia.MESSAGE_STATUS_NOT_SENT, Obbelia.getLocalNonConsumablePaymentStatus(phone.app, "sword"));
        assertEquals(Obbelia.MESSAGE_STATUS_BILLED, Obbelia.getNonConsumablePaymentStatus(phone.app, "sword"));
        assertEquals(Obbelia.MESSAGE_STATUS_BILLED, Obbelia.getLocalNonConsumablePaymentStatus(phone.app, "sword"));

        // An empty product name gives 0.
        assertEquals(0, Obbelia.getNonConsumablePaymentStatus(phone.app, "svc-a", "secret-a", ""));
    }

    @Test
    public void supportedOperatorFromTheOfflineXmlAndTheLiveLoad() throws Exception {
        // Operator 310260 is supported. The call waits for the main thread, so it runs off it.
        assertTrue(offMainThread(() -> Obbelia.isSupportedOperator(phone.app)));

        // A new phone on 310410 is not supported for svc-a when the config is loaded with the
        // service's keys.
        phone = new Phone("310410", new PrintStream(OutputStream.nullOutputStream()));
        assertFalse(offMainThread(() -> Obbelia.isSupportedOperator(phone.app, "svc-a", "secret-a")));
    }

    @Test
    public void offlineXmlTakesOnlyThePricesAndTextsOfThePhonesOperator() throws Exception {
        // Template for one operator entry: its mnc code, credits name and confirmation text.
        String operator = "<operator><mnc_codes><mnc code=\"%s\"/></mnc_codes><credits name=\"%s\"/>"
                + "<confirmation_text>%s</confirmation_text></operator>";
        String xml = "<services_api_response version=\"8.0\"><service id=\"svc-a\"><countries><country>"
                + "<mcc_codes><mcc code=\"310\"/></mcc_codes><info_text><english>Info</english></info_text>"
                + "<legal_text><english>Legal</english></legal_text><prices><price code=\"A1\"><message_profile><operators>"
                + String.format(operator, 260, "coins", "Ours") + String.format(operator, 410, "gems", "Theirs")
                + "</operators></message_profile></price><price code=\"A2\"><message_profile><operators>"
                + String.format(operator, 410, "gems", "Theirs") + "</operators></message_profile></price>"
                + "</prices></country></countries></service></services_api_response>";
        // Parsed for mcc 310 and mnc 260, only price A1 has an operator with mnc 260, so one price
        // remains, with credits coins and text Ours. A2 lists only 410 and is dropped.
        ServiceConfig config = new ServicesApiParser(phone.app, "svc-a", "secret-a", 310, 260)
                .parse(new ByteArrayInputStream(xml.getBytes()));
        assertEquals(1, config.getPriceCount());
        assertEquals("coins", config.getPrice(0).getSubtitle());
        assertEquals("Ours", config.getConfirmationText());
    }

    /** As a host app must: the call waits for the main thread, which the phone keeps running. */
    private boolean offMainThread(Callable<Boolean> call) throws Exception {
        // waitFor keeps the main thread running while the task's thread makes the call; get then
        // returns the result or throws ExecutionException wrapping the call's exception.
        FutureTask<Boolean> task = new FutureTask<Boolean>(call);
        new Thread(task).start();
        assertTrue(phone.waitFor(task::isDone, 10));
        return task.get();
    }

    /** The example app buys from svc-p (short timeout) and nobody confirms: the payment stays pending. */
    private String pendingPurchase() {
        // Clearing the list makes index 0 this purchase's SMS.
        phone.sentSms.clear();
        phone.buy("gold", true, "service", "svc-p", "secret", "secret-p");
        assertTrue(phone.waitFor(() -> phone.dialog() != null && phone.dialog().findViewById(4) != null, 20));
        phone.click(4);
        assertTrue(phone.finish(30));
        // Nothing confirms the SMS, so the flow ends as Pending with status 1.
        assertTrue(phone.result().startsWith("Pending: status 1"));
        // The seventh space-separated word of the sent SMS is the payment code.
        return phone.sentSms.get(0).split(" ")[6];
    }

    /** The billed and failed payment broadcasts sent so far, as "status code". */
    private List<String> broadcasts() {
        List<String> list = new ArrayList<String>();
        for (Intent intent : shadowOf(phone.app).getBroadcastIntents()) {
            // Only statuses above 1 are kept: 2 for billed and 3 for failed. Pending broadcasts
            // are skipped.
            if ("com.obbelia.android.PAYMENT_STATUS_CHANGED".equals(intent.getAction())
                    && intent.getIntExtra("billing_status", 0) > 1) {
                list.add(intent.getIntExtra("billing_status", 0) + " " + intent.getStringExtra("payment_code"));
            }
        }
        return list;
    }

    @Test
    public void statusChecksPollPendingPaymentsOnTheirAlarms() {
        // The same permission is granted to the app before the receiver that collects each status
        // broadcast is registered.
        Obbelia.enablePaymentBroadcast(phone.app, "com.example.PAYMENTS");
        shadowOf(phone.app).grantPermissions("com.example.PAYMENTS");
        final List<Intent> received = new ArrayList<Intent>();
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.obbelia.android.PAYMENT_STATUS_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
        String code = pendingPurchase();
        AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);

        // The first alarm finds the payment still pending: another alarm gets scheduled and no
        // billed or failed broadcast is sent.
        phone.alarm();
        assertTrue(phone.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 10));
        assertTrue(broadcasts().isEmpty());

        // After the server marks it paid, the next alarm settles it. Nothing stays pending, the
        // last received intent has status 2, one broadcast carries the code, and no alarm remains.
        server.markPaid(code);
        phone.alarm();
        assertTrue(phone.waitFor(() -> new PendingPayments(phone.app).getPendingCount() == 0
                && received.get(received.size() - 1).getIntExtra("billing_status", 0) == 2, 10));
        assertEquals("[2 " + code + "]", broadcasts().toString());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void billingSmsMarksPendingPaymentsOnlyWithTheBroadcastOn() {
        String paid = pendingPurchase();
        String failed = pendingPurchase();
        PendingPayments pending = new PendingPayments(phone.app);
        // The first confirm id is the one the "received" SMS names, and it ends up billed as the
        // first of the two purchases.
        String paidCode = pending.getConfirmIds()[0];

        // With the broadcast off, these SMS from 45670 settle nothing, and both payments stay
        // pending.
        phone.receiveSms("45670", "Payment " + paidCode + " received");
        phone.receiveSms("45670", "Your payment failed");
        assertEquals(2, pending.getPendingCount());

        // Enabled without a permission, each SMS settles one payment: the one named by code
        // becomes billed (2), and the failure text marks the other failed (3).
        Obbelia.enablePaymentBroadcast(phone.app, null);
        phone.receiveSms("45670", "Payment " + paidCode + " received");
        assertEquals(1, pending.getPendingCount());
        phone.receiveSms("45670", "Your payment failed");
        assertEquals(0, pending.getPendingCount());
        assertEquals("[2 " + paid + ", 3 " + failed + "]", broadcasts().toString());
        // an opt-in request for no stored payment changes nothing
        pending.addOptin("Reply YES", "Reply YES 42 to confirm your purchase");
    }

    @Test
    public void offlineXmlServesThePaymentWhenTheLiveConfigFails() {
        // The offline XML cache and its lock file, both in the app's files directory and named
        // after the service id.
        File cache = phone.app.getFileStreamPath("svc-a.xml");
        File lock = phone.app.getFileStreamPath("svc-a.lock");
        // the live config loads, and the missing offline XML is fetched in the background
        phone.buy("gold", true);
        // Waiting for both the cache file and the dialog confirms the background fetch finished
        // during a live purchase.
        assertTrue(phone.waitFor(() -> cache.exists() && phone.dialog() != null
                && phone.dialog().findViewById(4) != null, 20));
        // This purchase is dismissed; only the cached file is needed from it.
        phone.cancelDialog();
        assertTrue(phone.finish(10));

        // With data off, the cached XML serves the payment: the dialog appears and the SMS goes to
        // 12345 as BUYA svc-a.
        phone.dataConnection(false);
        phone.buy("gold", true);
        assertTrue(phone.waitFor(() -> phone.dialog() != null && phone.dialog().findViewById(4) != null, 20));
        phone.click(4);
        assertTrue(phone.waitFor(() -> !phone.sentSms.isEmpty(), 20));
        assertTrue(phone.sentSms.get(0).startsWith("12345: BUYA svc-a "));
        // The failure SMS ends the payment with status 3, and the lock file is then present.
        phone.receiveSms("12345", "Your payment failed");
        assertTrue(phone.finish(30));
        assertTrue(phone.result().startsWith("Failed: status 3"));
        assertTrue(lock.exists());

        // a locked offline XML serves nothing
        phone.buy("gold", true);
        assertTrue(phone.finish(30));
        // With the lock present and no data, the buy fails with no price and no payment code.
        assertEquals("Failed: status 3, product gold, price null null, payment code null", phone.result());

        // the next live load fetches it again and unlocks it
        phone.dataConnection(true);
        // With data back, the live load runs, and the lock file is gone before the dialog is
        // accepted.
        phone.buy("gold", true);
        assertTrue(phone.waitFor(() -> !lock.exists() && phone.dialog() != null
                && phone.dialog().findViewById(4) != null, 20));
    }
}
