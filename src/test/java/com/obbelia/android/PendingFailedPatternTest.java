package com.obbelia.android;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;
import com.obbelia.android.lib.model.PendingPayments;
import com.obbelia.android.lib.model.ServiceConfig;
import com.obbelia.android.lib.model.ServiceSettings;
import com.obbelia.example.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.OutputStream;
import java.io.PrintStream;

/** A pending payment kept for the SMS receiver fails on an SMS with its price's failure pattern. */
@RunWith(StandinRunner.class)
public class PendingFailedPatternTest {

    @Test
    public void failurePatternSmsFailsThePendingPayment() {
        Phone phone = new Phone("310260", new PrintStream(OutputStream.nullOutputStream()));
        Obbelia.enablePaymentBroadcast(phone.app, null);
        ServiceSettings price = new ServiceSettings();
        price.setProductId("0.99");
        price.setChannel("Your payment failed");
        Message message = new MessageBuilder(new ServiceConfig("svc-a", "secret")).withPrice(price)
                .withUserId("user-1").withProduct("gold", 0).build();
        message.setBillingStatus(Obbelia.MESSAGE_STATUS_PENDING);
        DatabaseManager db = DatabaseManager.getInstance(phone.app);
        message.save(db.openDatabase());
        db.closeDatabase();
        new PendingPayments(phone.app).savePayments();

        phone.receiveSms("12345", "Your payment failed");

        SQLiteDatabase database = db.openDatabase();
        assertEquals(Obbelia.MESSAGE_STATUS_FAILED, Message.findById(database, message.getRowId()).getBillingStatus());
        db.closeDatabase();
    }
}
