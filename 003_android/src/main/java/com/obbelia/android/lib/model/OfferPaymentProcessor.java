package com.obbelia.android.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.DatabaseManager;

/**
 * Payment processor for offer purchases.
 */
public final class OfferPaymentProcessor implements PaymentCallback {

    ServiceConfig service;
    ListCallback listener;
    Context context;
    protected SQLiteDatabase database;
    private DatabaseManager dbHelper;

    @Override
    public void start(Context context, DatabaseManager dbHelper) {
        this.context = context;

        this.dbHelper = dbHelper;
        // Keeps an already open connection, so repeated start calls don't reopen the database.
        if (database == null || !database.isOpen()) {
            database = dbHelper.openDatabase();
        }
    }

    @Override
    public void onServiceLoaded(ServiceConfig service) {
        this.service = service;
    }

    @Override
    public void reset() {
        // Requires start to have run first; dbHelper is only set there.
        dbHelper.closeDatabase();
        context = null;
    }

    @Override
    public void onPaymentStatus(String key, String value) {}

    @Override
    public void setListener(ListCallback newListener) {
        this.listener = newListener;
    }

    @Override
    public void onPaymentLoaded(Message message) {
        // Each payment runs on its own thread, so this returns at once.
        new ProcessingThread(this, message).start();
    }

}
