/*
 * Keeps one process-wide DatabaseHelper behind a lazily created singleton and counts open
 * requests, so callers share one writable database that is closed only when the last caller
 * releases it. Each openDatabase call must be paired with one closeDatabase call, and every count
 * change runs under the shared static lock.
 */
package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database manager.
 * 
 */
public final class DatabaseManager {

	private volatile static DatabaseManager instance;

	private static Object lock = new Object();
	private volatile int openConnections;
	private DatabaseHelper helper;

	private DatabaseManager(Context context) {
		this.helper = new DatabaseHelper(context);
		this.openConnections = 0;
	}

	public static DatabaseManager getInstance(Context context) {
		// Checked once without the lock and again inside it; volatile makes the published instance
		// visible to other threads.
		if (DatabaseManager.instance == null) {
			synchronized (lock) {
				if (DatabaseManager.instance == null) {
					// The resource path is loaded before the helper exists, because DatabaseHelper
					// builds its upgrade script paths from it.
					ResourceLoader.loadResourcePath(context);
					DatabaseManager.instance = new DatabaseManager(context);
				}
			}
		}

		return DatabaseManager.instance;
	}

	/**
	 * Open database in synchronized way, for all threads.
	 * 
	 * @return instance of SQLiteDatabase
	 */
	public final SQLiteDatabase openDatabase() {
		synchronized (lock) {
			openConnections += 1;
			new StringBuilder("openDatabase: dbConnections: ").append(openConnections).toString();

			return helper.getWritableDatabase();
		}
	}

	/**
	 * Close database in synchronized way, for all threads.
	 */
	public final void closeDatabase() {
		if (helper != null) {
			synchronized (lock) {
				openConnections -= 1;
				new StringBuilder("closeDatabase: dbConnections: ").append(openConnections).toString();

				// Example: two opens and then one close leave the count at 1, so the helper stays
				// open until the second close brings it to 0.
				if (openConnections == 0) {
					helper.close();
				}
			}
		}
	}

}
