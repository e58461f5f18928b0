/*
 * Drives carrier game billing on a simulated phone and checks the SMS it sends, the result text it
 * returns and what the payment server records. setUp gives every test a fresh server handle and a
 * new Phone on operator 310260, with smsResult set so sends succeed until a test changes it. Game
 * tests call play with a charge code and then buyInGame, reading phone.sentSms. The app test goes
 * through the pay helper, which clicks the payment dialog and waits for the result, then reads the
 * server's gameBilling notices.
 */
package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.telephony.SmsManager;

import com.obbelia.example.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import cn.telvebex.gamebilling.api.GameInterface;
import cn.telvebex.gamebilling.client.BillingRequest;
import standin.PaymentServer;

/**
 * Carrier game billing: the example game pays through the carrier SDK by SMS, and a cmcc service
 * pays through it from the example app's buy button. The radio reports each SMS sent unless a test
 * says otherwise.
 */
@RunWith(StandinRunner.class)
public class GameBillingTest {

    private PaymentServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = Phone.server();
        phone = new Phone("310260", new PrintStream(OutputStream.nullOutputStream()));
        // Tests that reassign smsResult between buys change the outcome of the next send, as the
        // failure test shows.
        phone.smsResult = Activity.RESULT_OK;
    }

    @Test
    public void gamePaysBySmsOnce() {
        // Charge code 001 yields an SMS with an extra field that the SMS for code 009 in the
        // failure test lacks.
        phone.play("001", false);
        assertEquals("Paid", phone.buyInGame());
        assertEquals("10658001: GAME 300008001234001 0 1dM5qQ0zB", phone.sentSms.get(0));
        // A second buy after a success still reports Paid, but the sent list stays empty, so the
        // charge SMS goes out once.
        assertEquals("Paid", phone.buyInGame());
        assertTrue(phone.sentSms.isEmpty());
        // the device log at start and the charge point's log before its SMS reach the log host
        assertTrue(phone.waitFor(() -> server.gameBilling.logs().stream().anyMatch(l -> l.startsWith("356938035643809,"))
                && server.gameBilling.logs().stream().anyMatch(l -> l.endsWith(",Example Game,40001,1.0,300008001234001")), 10));
    }

    @Test
    public void failedSendLeavesUnpaidAndUnknownCodeSendsPlainSms() {
        // A generic-failure radio result makes this buy report Failed. The next buy, with
        // RESULT_OK, succeeds, so the failed send did not mark the item paid.
        phone.smsResult = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        phone.play("001", false);
        assertEquals("Failed", phone.buyInGame());
        phone.smsResult = Activity.RESULT_OK;
        assertEquals("Paid", phone.buyInGame());
        // Only one entry is listed here after the failed buy and the successful one.
        assertEquals(1, phone.sentSms.size());

        // Code 009 still reports Paid, but its SMS carries only the plain GAME text without the
        // charge-point field.
        phone.play("009", false);
        assertEquals("Paid", phone.buyInGame());
        assertEquals("10658001: GAME 0 1dM5qQ0zB", phone.sentSms.get(0));
    }

    @Test
    public void requestWithoutNetworkHearsTheAppsText() {
        phone.play("001", false);
        // Data is turned off after the game has started, so makeRequest is called without a
        // network.
        phone.dataConnection(false);
        // A one-element array lets the anonymous callback store the message, since a captured
        // local must be effectively final.
        final String[] failure = new String[1];
        GameInterface.getInstance().makeRequest(new BillingRequest() {
            public void run() {
            }

            public void onFailure(String message) {
                failure[0] = message;
            }
        });
        // The failure is read straight after makeRequest returns, with no wait, so onFailure must
        // have been called during that call.
        assertEquals("No network connection. Check your network and try again.", failure[0]);
    }

    /** A payment of the cmcc service from the example app, which starts the carrier SDK first. */
    private String pay() {
        // Clearing first makes index 0 the SMS of this payment.
        phone.sentSms.clear();
        phone.buy("gold", true, "service", "svc-m", "secret", "secret-m", "game", "Example Game");
        // The test waits, with a limit of 20, for the dialog's view 4 before clicking it, because
        // the click needs the accept control to exist.
        assertTrue(phone.waitFor(() -> phone.dialog() != null && phone.dialog().findViewById(4) != null, 20));
        phone.click(4);
        assertTrue(phone.finish(30));
        return phone.result();
    }

    @Test
    public void cmccServicePaysThroughCarrierSdkAndNotifies() {
        // Counting first means the checks below index only the two notices this test adds,
        // whatever earlier tests left.
        int before = server.gameBilling.notices().size();
        assertTrue(pay().startsWith("Paid: status 2, product gold, price 1.00 USD"));
        assertTrue(phone.sentSms.get(0).startsWith("10658001: GAME 300008001234002 0 "));
        // The second payment fails because the radio now reports a generic failure for its SMS.
        phone.smsResult = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        assertTrue(pay().startsWith("Failed: status 3"));

        // Notices arrive asynchronously, so the test waits until both are recorded before reading
        // them in order.
        assertTrue(phone.waitFor(() -> server.gameBilling.notices().size() == before + 2, 10));
        List<Map<String, String>> notices = server.gameBilling.notices();
        assertEquals("ok", notices.get(before).get("status"));
        assertEquals("failed", notices.get(before + 1).get("status"));
        // Only the first, successful notice is checked for its price code, M1.
        assertEquals("M1", notices.get(before).get("price_code"));
    }
}
