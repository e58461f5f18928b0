package com.obbelia.android.lib.model;

import android.database.sqlite.SQLiteDatabase;

/** Used to launch task for asynchronously saving a payment. */
final class PaymentSaveThread extends Thread {
	
	private final Message message;
	private final SQLiteDatabase database;
	
	public PaymentSaveThread(Message message, SQLiteDatabase database) {
		this.message = message;
		this.database = database;
	}

    /**
     * Method is invoked when a new thread is fired. In this task case - saving the payment details.
     */
    @Override
    public final void run() {
		synchronized (message) {
			message.save(database);
		}
	}
	
}
