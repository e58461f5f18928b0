package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelia.example.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.io.PrintStream;

/** The receipt (dialog 15) after a payment of a service that skips the payment dialog, and its history link (dialog 14). */
@RunWith(StandinRunner.class)
public class HistoryReceiptTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        Phone.server();
        // The database manager outlives a test's app: each test starts with no stored payments.
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        db.openDatabase().delete("messages", null, null);
        db.closeDatabase();
    }

    /** Pays gold with svc-r (no payment dialog, the SMS is confirmed) up to the receipt; the payment code. */
    private String receipt(String operator) {
        if (phone == null) {
            phone = new Phone(operator, new PrintStream(OutputStream.nullOutputStream()));
        }
        phone.sentSms.clear();
        phone.buy("gold", true, "service", "svc-r", "secret", "secret-r");
        assertTrue(phone.waitFor(() -> !phone.sentSms.isEmpty(), 20));
        phone.receiveSms("56789", "Thank you for your purchase");
        assertTrue(phone.waitFor(() -> phone.shows(301), 20));
        String code = phone.sentSms.get(0).split(" ")[6];
        assertTrue(phone.screen().startsWith("You bought gold for $0.49. Payment code: " + code));
        return code;
    }

    @Test
    public void receiptAfterPaymentAndHistoryListsBothPayments() {
        String first = receipt("310260");
        assertTrue(phone.finish(10));
        assertEquals("Paid: status 2, product gold, price 0.49 USD, payment code " + first, phone.result());

        String second = receipt("310260");
        phone.clickText("See purchase history");
        assertTrue(phone.screen().startsWith("Purchase history | "));
        assertTrue(phone.screen().indexOf("id: " + second) < phone.screen().indexOf("id: " + first));
        phone.click(4);
        assertTrue(phone.shows(301));
        assertTrue(phone.finish(10));
        assertEquals("Paid: status 2, product gold, price 0.49 USD, payment code " + second, phone.result());
    }

    @Test
    public void paymentWithoutAmountLeavesHistoryEmpty() {
        // svc-r's price in mcc 311 has no amount; rows without one are not listed
        receipt("311480");
        phone.clickText("See purchase history");
        assertEquals("Purchase history | You have no purchases yet. | [ok]", phone.screen());
    }
}
