package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.obbelia.android.lib.model.CcbAction;
import com.obbelia.android.lib.model.ServiceConfig;
import com.obbelia.example.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.PaymentServer;

/** Card billing (svc-card, billing_type ccb) from the example app's buy button: the card dialogs and the card service's steps. */
@RunWith(StandinRunner.class)
public class CardBillingTest {

    private PaymentServer server;
    private Phone phone;

    /** A purchase by a user whose account keeps a card (stored) or who has none; returns the payment code at the first card dialog. */
    private String buy(boolean stored) throws Exception {
        // Phone.server() starts the server only once for all tests, so it is reset here before
        // this purchase's accounts are added.
        server = Phone.server();
        server.reset();
        server.cardBilling.addAccount("other@example.com", "pass-other", "5500000000000004", "321", null);
        if (stored) {
            // Phone sets the subscriber id to "subscriber-" plus the SIM operator, so
            // "subscriber-310260" ties this stored card to the phone made below.
            server.cardBilling.addAccount("me@example.com", "pass-me", "4111111111111111", "123", "subscriber-310260");
        }
        phone = new Phone("310260", new PrintStream(OutputStream.nullOutputStream()));
        // Phone reads extras in pairs, so this sends service=svc-card and secret=secret-card.
        phone.buy("gold", true, "service", "svc-card", "secret", "secret-card");
        assertTrue(phone.waitFor(() -> phone.shows(1013), 20));
        // The payment code of the server's latest svc-card payment; tests use it to mark the
        // payment paid or failed.
        return server.last("svc-card").code;
    }

    private String result() {
        // finish answers a closing dialog or receipt with OK and any other dialog with back, then
        // waits for the app's result text.
        assertTrue(phone.finish(30));
        return phone.result();
    }

    /** Types the card's number, expiry and CVV into the add-card form. */
    private void card(String number, String expiry, String cvv) {
        phone.type(1002, number);
        phone.type(1003, expiry);
        phone.type(1004, cvv);
    }

    /** Taps the pay dialog's card and picks an option: 1 another account, 2 a new account. */
    private void change(int option) {
        // View 6 is the card entry in the pay dialog; tapping it opens a list dialog of options.
        phone.click(6);
        phone.pick(option);
    }

    private String error(int id) {
        // Returns null when the field shows no error.
        CharSequence error = ((TextView) phone.dialog().findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void storedCardPaysAndBackCancels() throws Exception {
        String code = buy(true);
        // A stored Visa card appears as the pay dialog's first button, ending in its last four
        // digits.
        assertTrue(phone.screen(), phone.screen().startsWith("Pay 2.99 USD | [Visa ending in 1111"));
        // The payment is marked paid before accept (4) is tapped, so the app reports status 2
        // together with the payment code.
        server.markPaid(code);
        phone.click(4);
        assertEquals("Paid: status 2, product gold, price 2.99 USD, payment code " + code, result());

        // A second purchase on the same Phone; backing out of its first card dialog gives a
        // canceled result with status 0.
        phone.buy("gold", true, "service", "svc-card", "secret", "secret-card");
        assertTrue(phone.waitFor(() -> phone.shows(1013), 20));
        phone.cancelDialog();
        assertTrue(result().startsWith("Canceled: status 0"));
    }

    @Test
    public void newCardFormChecksItsFieldsAndTakesTheState() throws Exception {
        buy(false);
        // accept taps 4 and waits for a different dialog that holds 1002, the card-number field of
        // the add-card form.
        assertTrue(phone.accept(1002));
        Dialog form = phone.dialog();
        // the fields the server's confirm step lists: no city or address; the zip waits for a state
        assertEquals(View.VISIBLE, form.findViewById(1001).getVisibility());
        assertEquals(View.GONE, form.findViewById(1006).getVisibility());
        assertEquals(View.GONE, form.findViewById(1008).getVisibility());
        // The zip field (1007) is INVISIBLE rather than GONE; picking a state makes it VISIBLE.
        assertEquals(View.INVISIBLE, form.findViewById(1007).getVisibility());

        // A 13-digit number and a two-digit CVV fail their length checks while 12/30 passes. The
        // form stays on top because it rejects the tap.
        card("4111111111111", "12/30", "12");
        phone.click(4);
        assertSame(form, phone.dialog());
        assertEquals(ResourceLoader.getString(phone.app, "cc_error_card_length"), error(1002));
        assertEquals(null, error(1003));
        assertEquals(ResourceLoader.getString(phone.app, "cc_error_cvv_length"), error(1004));
        // 15 digits are an Amex number only after 34 or 37; the card has expired
        card("411111111111111", "01/20", "123");
        phone.click(4);
        assertSame(form, phone.dialog());
        assertEquals(ResourceLoader.getString(phone.app, "cc_error_card_length"), error(1002));
        assertEquals(ResourceLoader.getString(phone.app, "cc_error_expires_past"), error(1003));

        // The state field opens a list; item 5 puts CA in the field and shows the zip field.
        phone.click(1005);
        phone.pick(5);
        assertEquals("CA", ((TextView) form.findViewById(1005)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(1007).getVisibility());
        phone.type(1001, "Ann Lee");
        phone.type(1007, "94105");
        // A 15-digit number starting with 37 and a four-digit CVV pass as Amex.
        card("378282246310005", "12/30", "1234");
        phone.click(4);
        // the server was told nothing: not paid yet
        assertTrue(result().startsWith("Pending: status 1"));
        // The server keys the new card's account by subscriber id.
        standin.CardBilling.Account account = server.cardBilling.users.get("subscriber-310260");
        assertEquals("378282246310005 12/30 1234 Ann Lee CA 94105", account.number + " " + account.expiry + " "
                + account.cvv + " " + account.holder + " " + account.state + " " + account.zip);
    }

    /** Without a confirm step listing the fields, the form shows zip, city and address once a state is picked. */
    @Test
    public void stateShowsTheHiddenFieldsWithoutAFieldsAction() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Covers two cases, no actions at all and a confirm action that lists no fields; in both,
        // city (1006) stays hidden until the __state__ param is set.
        for (Map actions : new Map[] { new HashMap(), Collections.singletonMap("confirm", new CcbAction("confirm")) }) {
            CcbActionDialogBuilder builder = new CcbActionDialogBuilder(new ServiceConfig("svc-card", "secret"), "add_credit_card", null, actions);
            Dialog form = builder.createDialog(activity, new DialogFactory(activity));
            assertEquals(View.GONE, form.findViewById(1006).getVisibility());
            builder.setParam("__state__", "CA");
            for (int id : new int[] { 1006, 1007, 1008 }) {
                assertEquals(View.VISIBLE, form.findViewById(id).getVisibility());
            }
        }
    }

    @Test
    public void otherAccountLogsInAfterAWrongPasswordAndVerifiesItsCvv() throws Exception {
        // The payment is marked failed up front, so the run ends with status 3 and no price.
        String code = buy(true);
        server.markFailed(code);
        change(1);
        phone.type(1010, "other@example.com");
        phone.type(1011, "wrong");
        // A wrong password leaves the flow on a new login dialog that still holds the e-mail field
        // (1010).
        assertTrue(phone.accept(1010));
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        // the password retry names the account
        assertEquals("other@example.com", ((TextView) phone.dialog().findViewById(1)).getText().toString());
        // Types into the first EditText of the dialog on top, here the password retry.
        phone.type("pass-other");
        assertTrue(phone.accept(1010));
        // 999 does not match the other account's CVV (321), so the verify dialog comes back.
        phone.type("999");
        assertTrue(phone.accept(1010));
        assertEquals("The security code does not match", ShadowToast.getTextOfLatestToast());
        phone.type("321");
        phone.click(4);
        assertTrue(result().startsWith("Failed: status 3, product gold, price null null, payment code " + code));
        // After logging in, the other account is linked to this phone's subscriber.
        assertEquals("other@example.com", server.cardBilling.users.get("subscriber-310260").email);
    }

    @Test
    public void forgottenPasswordIsResetAndANewAccountTakesANewCard() throws Exception {
        String code = buy(true);
        server.markPaid(code);
        change(1);
        // View 6 in the login dialog starts the forgotten-password flow; accepting the e-mail
        // returns to the pay dialog (1013).
        phone.click(6);
        phone.type("other@example.com");
        assertTrue(phone.accept(1013));
        assertEquals("A new password was sent to other@example.com", ShadowToast.getTextOfLatestToast());
        assertNotEquals("pass-other", server.cardBilling.accounts.get("other@example.com").password);

        change(2);
        // Mismatched passwords keep the new-account dialog (1012) up; matching ones lead on to the
        // add-card form (1002).
        phone.type(1010, "new@example.com");
        phone.type(1011, "pass-new");
        phone.type(1012, "pass-wen");
        assertTrue(phone.accept(1012));
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        phone.type(1010, "new@example.com");
        phone.type(1011, "pass-new");
        phone.type(1012, "pass-new");
        assertTrue(phone.accept(1002));
        card("4111111111111111", "12/30", "123");
        phone.click(4);
        assertTrue(result().startsWith("Paid: status 2"));
        // The card typed in is stored under the new account's e-mail.
        assertEquals("4111111111111111", server.cardBilling.accounts.get("new@example.com").number);
    }
}
