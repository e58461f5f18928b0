/*
 * Checks the parts of the public API that need no payment server: the non-consumable status read
 * from a saved message, recovery after a failed database open, the payment broadcast flag, and the
 * request builder's check on a product name. Every test uses the Robolectric application context
 * held in one field. The status test writes to the database through DatabaseManager's open and
 * close pair.
 */
package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;
import com.obbelia.android.lib.model.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The public API's local parts: stored non-consumable status, the broadcast switch, the request rules. */
@RunWith(StandinRunner.class)
public class ObbeliaLocalTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void localNonConsumableStatusComesFromTheSavedMessage() {
        // Without a matching saved message, the status is 0.
        assertEquals(0, Obbelia.getLocalNonConsumablePaymentStatus(context, "svc-local", "secret", "sword"));

        // The message's config pairs svc-local with app, while the lookups pass secret. Because
        // the billed status is still found, the match depends on service id and product and not on
        // that second value.
        Message message = new MessageBuilder(new ServiceConfig("svc-local", "app"))
                .withUserId("user-1").withProduct("sword", 1).build();
        message.setBillingStatus(Obbelia.MESSAGE_STATUS_BILLED);
        DatabaseManager db = DatabaseManager.getInstance(context);
        SQLiteDatabase database = db.openDatabase();
        assertTrue(message.save(database));
        db.closeDatabase();

        assertEquals(Obbelia.MESSAGE_STATUS_BILLED,
                Obbelia.getLocalNonConsumablePaymentStatus(context, "svc-local", "secret", "sword"));
        // The same product under another service id gives 0.
        assertEquals(0, Obbelia.getLocalNonConsumablePaymentStatus(context, "svc-other", "secret", "sword"));
    }

    /** A host's resource path without the database scripts fails the open and leaves no version, so a later open builds the table. */
    @Test
    public void failedUpgradeScriptIsRunAgainAtTheNextOpen() {
        DatabaseHelper helper = new DatabaseHelper(context);
        // The /host_res/ path makes the open throw SQLException. The finally block restores
        // /obbelia_res/ so that the reopen below and later tests find the scripts.
        Obbelia.setResourcePath(context, "/host_res/");
        try {
            helper.getWritableDatabase();
            fail("opened without the table");
        } catch (SQLException expected) {
        } finally {
            Obbelia.setResourcePath(context, "/obbelia_res/");
        }
        // The second open succeeds, and the messages table exists and is empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(helper.getWritableDatabase(), "messages"));
        helper.close();
    }

    @Test
    public void paymentBroadcastSwitch() {
        // A fresh app starts with the broadcast off. Enabling it with a permission turns it on,
        // and disabling turns it off again.
        assertFalse(Obbelia.isPaymentBroadcastEnabled(context));
        Obbelia.enablePaymentBroadcast(context, "com.example.PERMISSION");
        assertTrue(Obbelia.isPaymentBroadcastEnabled(context));
        Obbelia.disablePaymentBroadcast(context);
        assertFalse(Obbelia.isPaymentBroadcastEnabled(context));
    }

    @Test(expected = IllegalStateException.class)
    public void nonConsumableRequestNeedsAProductName() {
        // With a service set but no product name, build throws IllegalStateException for a
        // non-consumable request.
        new PaymentRequestBuilder().setConsumable(false).setService("svc", "secret").build();
    }
}
