package com.obbelia.android.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obbelia.android.DatabaseHelper;
import com.obbelia.android.DebugLog;
import com.obbelia.android.PreferencesCompat;

import java.util.List;

public class PendingPayments
{

    private Context context;

    public PendingPayments(Context context)
    {
        this.context = context;
    }

    public int getPendingCount()
    {
        SharedPreferences pref = context.getSharedPreferences("com.obbelia.android.PREFS_PENDING", Context.MODE_PRIVATE);
        int count = pref.getInt("count", 0);
        return count;
    }

    public String[] getConfirmIds()
    {
        return readIds("confirm");
    }

    public String[] getErrorIds()
    {
        return readIds("error");
    }

    public String[] getConfirmPatterns()
    {
        return readIds("confirm_pattern");
    }

    public String[] getFailedPatterns()
    {
        return readIds("failed_pattern");
    }

    public String[] getOptinIds()
    {
        return readIds("optin");
    }

    public void addOptin(String id, String keyword)
    {
        Payment payment = findPayment(id, "optin");
        if (payment == null)
        {
            return;
        }
        payment.setOptinKeyword(keyword);
        payment.save(DatabaseHelper.getInstance(context.getApplicationContext()).openDatabase());
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    public void markConfirmed(String id)
    {
        Payment payment = findPayment(id, "confirm");
        updateStatus(payment, 2);
    }

    public void markError(String id)
    {
        Payment payment = findPayment(id, "error");
        updateStatus(payment, 3);
    }

    public Payment[] loadPayments()
    {
        SharedPreferences pref =
                context.getSharedPreferences("com.obbelia.android.PREFS_PENDING", Context.MODE_PRIVATE);
        int count = pref.getInt("count", 0);
        Payment[] payments = new Payment[count];
        if (count > 0)
        {
            SQLiteDatabase db = DatabaseHelper.getInstance(context.getApplicationContext()).openDatabase();
            for (int i = 0; i < payments.length; i++)
            {
                long id = pref.getLong("id" + i, -1);
                payments[i] = Payment.load(db, id);
            }
            DatabaseHelper.getInstance(context).closeDatabase();
        }
        return payments;
    }

    public void saveAll()
    {
        List<Payment> payments = Payment.loadPending(DatabaseHelper.getInstance(context.getApplicationContext()).openDatabase());
        DatabaseHelper.getInstance(context.getApplicationContext()).closeDatabase();
        SharedPreferences pref =
                context.getSharedPreferences("com.obbelia.android.PREFS_PENDING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.putInt("count", payments.size());
        for (int i = 0; i < payments.size(); i++)
        {
            Payment payment = payments.get(i);
            editor.putLong("id" + i, payment.getId());
            editor.putString("confirm" + i, payment.getConfirmText());
            editor.putString("error" + i, payment.getErrorText());
            editor.putString("optin" + i, payment.getOptinText());
            editor.putString("confirm_pattern" + i, payment.getConfirmPattern());
            editor.putString("failed_pattern" + i, payment.getFailedPattern());
        }
        PreferencesCompat.apply(editor);
    }

    private void updateStatus(Payment payment, int status)
    {
        if (payment != null)
        {
            DebugLog.debug("Payment #" + payment.getId() + " status changed to " + status);
            SQLiteDatabase db = DatabaseHelper.getInstance(context.getApplicationContext()).openDatabase();
            payment.setStatus(status);
            payment.save(db);
            payment.notifyStatus(context);
            DatabaseHelper.getInstance(context.getApplicationContext()).closeDatabase();
        }
    }

    private Payment findPayment(String messageId, String type)
    {
        if (TextUtils.isEmpty(messageId))
        {
            return null;
        }
        String[] ids = readIds(type);
        int offset = -1;
        for (int i = 0; i < ids.length; i++)
        {
            if (messageId.equals(ids[i]))
            {
                offset = i;
                break;
            }
        }
        if (offset < 0)
        {
            return null; // not found
        }
        SharedPreferences pref =
                context.getSharedPreferences("com.obbelia.android.PREFS_PENDING", Context.MODE_PRIVATE);
        long databaseId = pref.getLong("id" + offset, -1);
        SQLiteDatabase db = DatabaseHelper.getInstance(context.getApplicationContext()).openDatabase();
        Payment payment = Payment.load(db, databaseId);
        DatabaseHelper.getInstance(context).closeDatabase();
        return payment;
    }

    private String[] readIds(String prefKey)
    {
        SharedPreferences pref =
                context.getSharedPreferences("com.obbelia.android.PREFS_PENDING", Context.MODE_PRIVATE);
        int count = pref.getInt("count", 0);
        String[] ids = new String[count];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = pref.getString(prefKey + i, null);
        }
        return ids;
    }

}
