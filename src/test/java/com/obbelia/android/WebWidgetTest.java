/*
 * Checks the web widget's page URL and the page's bridge calls. widget() buys gold until a page
 * loads. It then checks the URL's base and signature, which is an MD5 over the query pairs sorted
 * case-insensitively with the secret appended. The tests then call onSuccess, onFailed or onClose
 * through the phone and check the purchase result. After a success, the tests also check the
 * stored payment row.
 */
package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obbelia.android.lib.model.Message;
import com.obbelia.example.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/** The web widget (dialog 13): its signed URL, and the page's calls of the ObbeliaAndroid bridge. */
@RunWith(StandinRunner.class)
public class WebWidgetTest {

    private Phone phone;

    /** Buys gold in the example app until the widget shows; its URL, checked against the secret. */
    private Uri widget(String operator, String secret, String... extras) throws Exception {
        Phone.server();
        phone = new Phone(operator, new PrintStream(OutputStream.nullOutputStream()));
        phone.buy("gold", true, extras);
        // The widget is shown once the phone has a page loaded.
        assertTrue(phone.waitFor(() -> phone.page() != null, 20));
        Uri url = Uri.parse(shadowOf(phone.page()).getLastLoadedUrl());
        // Only scheme, host and path are compared here. The query is checked separately below.
        assertEquals("https://payments.example/mobile_widget", url.getScheme() + "://" + url.getHost() + url.getPath());
        // Keys are sorted without regard to case, so keys that differ only in case would collapse
        // into one entry.
        Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (String key : url.getQueryParameterNames()) {
            params.put(key, url.getQueryParameter(key));
        }
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // sig is left out, and the pairs are joined with nothing between them. For example,
            // mcc=310 and service_id=svc-w give "mcc=310service_id=svc-w".
            signed.append(e.getKey().equals("sig") ? "" : e.getKey() + "=" + e.getValue());
        }
        // The secret is appended after all the pairs.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((signed + secret).getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as a positive number. %032x pads it to 32 hex digits, so a
        // digest starting with zero bytes still matches.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), url.getQueryParameter("sig"));
        return url;
    }

    @Test
    public void webBillingPageSuccessSavesBilledPayment() throws Exception {
        Uri url = widget("310260", "secret-w", "service", "svc-w", "secret", "secret-w");
        assertEquals("svc-w", url.getQueryParameter("service_id"));
        assertEquals("subscriber-310260", url.getQueryParameter("user_id"));
        assertEquals("gold", url.getQueryParameter("product_name"));
        assertEquals("310", url.getQueryParameter("mcc"));

        // The price 1.99 and currency USD passed here appear in the result below.
        phone.callPage("onSuccess", "1", "1", "1.99", "USD", "undefined");
        assertTrue(phone.finish(10));
        assertEquals("Paid: status 2, product gold, price 1.99 USD, payment code " + url.getQueryParameter("payment_code"),
                phone.result());
        SQLiteDatabase db = DatabaseManager.getInstance(phone.app).openDatabase();
        Message row = (Message) Message.findPending(db).get(0);
        assertEquals(Obbelia.MESSAGE_STATUS_BILLED, row.getBillingStatus());
        // The stored row's request id is the URL's payment_code.
        assertEquals(url.getQueryParameter("payment_code"), row.getRequestId());
    }

    @Test
    public void failedConfigOrTabletOpensWidgetAndPageFailedOrCloseCancels() throws Exception {
        // mnc 410 is not served: the config fails while the network is up
        assertEquals("not_supported", widget("310410", "secret-a").getQueryParameter("inapp"));
        // onFailed ends the purchase as canceled, with status 0.
        phone.callPage("onFailed");
        assertTrue(phone.finish(10));
        assertTrue(phone.result().startsWith("Canceled: status 0"));

        // The xlarge qualifier makes the device a tablet for the second widget below.
        RuntimeEnvironment.setQualifiers("xlarge");
        Uri url = widget("310260", "secret-a");
        // Without extras, the purchase uses svc-a.
        assertEquals("svc-a", url.getQueryParameter("service_id"));
        // a tablet's user is its Android id
        assertEquals("android-id-1", url.getQueryParameter("user_id"));
        // onClose also ends the purchase with status 0.
        phone.callPage("onClose");
        assertTrue(phone.finish(10));
        assertTrue(phone.result().startsWith("Canceled: status 0"));
    }
}
