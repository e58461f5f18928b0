/*
 * Drives the offers flow end to end through Phone. Each test buys gold from svc-o, cancels the
 * payment dialog, and then checks either the offers list or that no list appears. Two tests skip
 * the dialogs. One gives OfferParser a small XML stream directly. The other calls OfferFetcher
 * twice with the data connection off. offers() stores the Phone in a field so a test can keep
 * clicking and reading its result afterwards. Everything the phone prints is collected in screens.
 */
package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.obbelia.android.lib.model.OfferFetcher;
import com.obbelia.android.lib.model.OfferItem;
import com.obbelia.android.lib.model.OfferListener;
import com.obbelia.android.lib.model.ServiceConfig;
import com.obbelia.example.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import standin.Payment;
import standin.PaymentServer;

/** Offers (dialog 12) after the payment dialog of a service with credits and an offers URL is cancelled. */
@RunWith(StandinRunner.class)
public class OffersTest {

    /**
     * Gathers all phone output across the test. The PrintStream below is created with autoflush,
     * so every printed screen is already in this buffer when the test reads it.
     */
    private final ByteArrayOutputStream screens = new ByteArrayOutputStream();
    private PaymentServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // The pick test reads this server's request log and its recorded svc-o payment.
        server = Phone.server();
    }

    /** Cancels the payment dialog of svc-o; the offers list once loaded, or null when none shows. */
    private ListView offers(String operator) {
        // Each call builds a fresh Phone, so declineAndBackEndThePayment can run the flow twice.
        // Both phones write into the same screens buffer.
        phone = new Phone(operator, new PrintStream(screens, true));
        phone.buy("gold", true, "service", "svc-o", "secret", "secret-o");
        // The cancel is sent only after view 4 is up. If view 4 never appears within 20, the test
        // fails here.
        assertTrue(phone.waitFor(() -> phone.shows(4), 20));
        phone.cancelDialog();
        // Two outcomes end this wait. A non-empty result means the purchase already ended with no
        // offers. Otherwise, view 44 is showing and view 41 has left the visible state. The return
        // value is not asserted because either outcome is valid.
        phone.waitFor(() -> phone.result().length() > 0
                || phone.shows(44) && phone.dialog().findViewById(41).getVisibility() != View.VISIBLE, 20);
        // This is null when view 44 never showed, which is what
        // emptyOfferListShowsServerErrorAndCancels expects for operator 311480.
        return phone.shows(44) ? (ListView) phone.dialog().findViewById(44) : null;
    }

    @Test
    public void pickedOfferNotifiesServerPollsAndOpensDownload() throws Exception {
        ListView list = offers("310260");
        // row 0 is the header
        assertEquals(3, list.getAdapter().getCount());
        // Each offer row prints as "name | +credits coins".
        assertTrue(phone.screen().contains("Puzzle Town | +300 coins") && phone.screen().contains("Word Race | +500 coins"));

        // Position 2 is the second row after the header. The 500 credits asserted below match the
        // Word Race row.
        list.performItemClick(null, 2, 1);
        // The server must log the notify call before its recorded payment is read.
        assertTrue(phone.waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("/api/offers/notify")), 20));
        Payment offer = server.last("svc-o");
        // recorded with the offer's credits only when the signature holds
        assertEquals("500", offer.creditAmount);
        // After this, the server reports the offer's code as paid. The phone's status poll then
        // ends the purchase.
        server.markPaid(offer.code);
        assertTrue(phone.finish(20));
        // The price prints as "0 null" because this payment has no price and no currency of its
        // own.
        assertEquals("Paid: status 2, product gold, price 0 null, payment code " + offer.code, phone.result());
        assertEquals("You received 500 coins.", ShadowToast.getTextOfLatestToast());
        // The download link being opened is visible only in the printed screens.
        assertTrue(screens.toString().contains("Opens: https://payments.example/offers/app-2"));
    }

    @Test
    public void offerTriggerKeepsTheActionsAfterAnActionWithAnotherChild() throws Exception {
        ServiceConfig config = new ServiceConfig("svc-o", "secret-o");
        // The first action has a child element and the second has none. The assertion below shows
        // that reading continues past that child.
        new OfferParser(RuntimeEnvironment.getApplication(), config).parse(new ByteArrayInputStream(("<offers_response><offers>"
                + "<event type=\"offer\"><action type=\"mo\" name=\"a\"><note>text</note></action><action type=\"mo\" name=\"b\"/>"
                + "</event></offers></offers_response>").getBytes()));
        assertEquals(2, config.getOfferTrigger().reactionCount());
    }

    @Test
    public void emptyOfferListShowsServerErrorAndCancels() {
        assertEquals(null, offers("311480"));
        assertEquals("No offers in your country yet", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.finish(10));
        assertTrue(phone.result().startsWith("Canceled: status 0"));
    }

    @Test
    public void offerFetcherFetchesAgainAfterAFailedFetch() {
        phone = new Phone("310260", new PrintStream(screens, true));
        // With the data connection off, every fetch below reaches onOffersFailed.
        phone.dataConnection(false);
        // The counter is a one-element array so the anonymous listener can increment it while the
        // variable stays effectively final.
        final int[] failed = new int[1];
        OfferFetcher fetcher = new OfferFetcher(phone.app, new ServiceConfig("svc-o", "secret-o"),
                "https://api.payments.example/api/offers/svc-o/310/260.xml", new OfferListener() {
                    public void onOffersLoaded(OfferItem[] offerList) { }
                    public void onOffersFailed() { failed[0]++; }
                });
        fetcher.fetch();
        assertTrue(phone.waitFor(() -> failed[0] == 1, 10));
        // A second fetch on the same fetcher must fail again. A count of 2 shows the first failure
        // did not stop it from fetching.
        fetcher.fetch();
        assertTrue(phone.waitFor(() -> failed[0] == 2, 10));
    }

    @Test
    public void declineAndBackEndThePayment() {
        offers("310260");
        // Clicking view 6 on the offers screen ends the purchase as canceled.
        phone.click(6);
        assertTrue(phone.finish(10));
        assertTrue(phone.result().startsWith("Canceled: status 0"));

        offers("310260");
        // Back on the offers screen of a fresh phone also cancels with status 0.
        phone.cancelDialog();
        assertTrue(phone.finish(10));
        assertTrue(phone.result().startsWith("Canceled: status 0"));
    }
}
