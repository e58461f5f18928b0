package com.obbelia.android;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is used for resolving database schema. Initialization of database
 * happen here.
 * 
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    private static String DB_NAME = "obbelia.db";
    private static int DB_VERSION = 6;

    protected DatabaseHelper(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public final void onCreate(final SQLiteDatabase db) {
        // it will update to latest version from defined starting version
        onUpgrade(db, 0, DB_VERSION);
    }

    /**
     * Runs one script per version from oldVersion+1 to newVersion, in order. Example: upgrading 3
     * to 6 runs 004, 005 and 006. A failing script is logged and thrown on, so the version
     * stays as it was and the next open runs the scripts again.
     */
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        for (int currentVersion = oldVersion + 1; currentVersion <= newVersion; currentVersion++) {
            try {

                // %03d pads to three digits, so version 6 loads "scripts/006.sql" under the
                // resource path.
                String script = String.format(ResourceLoader.getResourcePath() + "scripts/%03d.sql", currentVersion);
                runScript(db, script);
            } catch (Exception ex) {
                Logger.warnWithThrowable("Unexpected exception while database upgrading from " + oldVersion + " to "
                        + newVersion, ex);
                throw new SQLException("Database upgrade failed at version " + currentVersion, ex);
            }
        }
    }

    /**
     * Executes the statements of a bundled script, separated by ';'.
     */
    private void runScript(final SQLiteDatabase db, final String script) throws IOException {
        // A missing script gives null here. The resulting exception is caught and logged by
        // onUpgrade.
        InputStream scriptStream = getClass().getResourceAsStream(script);

        int nextByte = 0;
        char character = 0;
        final String encoding = "utf-8";

        ByteArrayOutputStream statement = new ByteArrayOutputStream(512);

        try {
            while ((nextByte = scriptStream.read()) != -1) {
                character = (char) nextByte;

                // Statements are split at every ';' byte, so each must end with ';', and text after
                // the last ';' is not executed.
                if (character != ';') {
                    statement.write(nextByte);
                } else {
                    db.execSQL(statement.toString(encoding));
                    statement.reset();
                }
            }
        } finally {
            scriptStream.close();
        }
    }
}
