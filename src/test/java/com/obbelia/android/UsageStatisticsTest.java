/*
 * Checks two things: the usage statistics sessions uploaded to the PaymentServer, and the
 * tracker's uncaught-exception handler. Each test gets a new phone for operator 310260. Cancelling
 * a purchase writes a session to a file in the cache directory. upload() then waits for an upload
 * that holds a given number of sessions for the product. The session file must stay after a failed
 * upload and be deleted after a successful one. The two crash tests start the tracker and throw
 * from a fresh thread. They then read the events file or the log.
 */
package com.obbelia.android;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.obbelia.example.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.PaymentServer;

/** The usage statistics sessions uploaded to the stats server, and the crash report handler. */
@RunWith(StandinRunner.class)
public class UsageStatisticsTest {

    private PaymentServer server;
    private Phone phone;
    /**
     * This file exists while a session is waiting to be uploaded. The tests watch it to tell
     * whether an upload was accepted.
     */
    private File sessionFile;

    @Before
    public void setUp() throws Exception {
        server = Phone.server();
        // The server is reset at the start and end of every test, so state set by one test, such
        // as the answerStats code, does not reach the next.
        server.reset();
        phone = new Phone("310260", new PrintStream(OutputStream.nullOutputStream()));
        sessionFile = new File(phone.app.getCacheDir(), Statistics.sessionFileName);
    }

    @After
    public void tearDown() {
        server.reset();
    }

    /** Opens the payment dialog for this product and cancels it; the closed screens upload their session. */
    private void cancelPurchase(String product) {
        phone.buy(product, true);
        assertTrue(phone.waitFor(() -> phone.dialog() != null && phone.dialog().findViewById(4) != null, 20));
        phone.cancelDialog();
        assertTrue(phone.finish(30));
    }

    /** Waits for an upload holding this many sessions of the product; null if none comes. */
    private String upload(String product, int sessions) {
        // This is the product name exactly as it appears in the uploaded JSON.
        String name = "\"product name\":\"" + product + "\"";
        String[] found = new String[1];
        phone.waitFor(() -> {
            for (String upload : server.stats()) {
                // split with limit -1 keeps trailing empty parts, so parts minus one counts every
                // occurrence. For example, "a N b N" splits into three parts, giving 2.
                if (upload.split(name, -1).length - 1 == sessions) {
                    // If several uploads match, the last one is kept.
                    found[0] = upload;
                }
            }
            return found[0] != null;
        }, 10);
        return found[0];
    }

    @Test
    public void purchaseSessionReachesTheStatsServer() {
        cancelPurchase("crown");
        String upload = upload("crown", 1);
        // The upload is a JSON array whose first session object opens with an "l" list.
        assertTrue(upload.startsWith("[{\"l\":[{\"p\":"));
        assertTrue(upload.contains("\"e\":\"Payment dialog displayed\""));
        assertTrue(upload.contains("\"e\":\"Payment canceled\""));
        // The session file is deleted only once the upload has been accepted.
        assertTrue(phone.waitFor(() -> !sessionFile.exists(), 10));
    }

    @Test
    public void failedUploadKeepsTheSessionForTheNextTry() {
        // With a 500 answer, the upload is still received but refused, so the session file stays.
        server.answerStats(500);
        cancelPurchase("shield");
        assertTrue(upload("shield", 1) != null);
        assertTrue(sessionFile.exists());

        server.answerStats(200);
        cancelPurchase("shield");
        // The next successful upload must carry both shield sessions: the one kept from the
        // refused upload and the new one.
        assertTrue(upload("shield", 2) != null);
        assertTrue(phone.waitFor(() -> !sessionFile.exists(), 10));
    }

    @Test
    public void uncaughtExceptionIsReportedToTheAgent() throws Exception {
        // The handler installed here catches the exception thrown on the thread below.
        Tracker.startTracking(phone.app);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join returns only after the thread has died, so the handler has finished writing the
        // events file before it is read.
        thread.join();
        String events = new String(Files.readAllBytes(EventSender.eventsFile(phone.app).toPath()), StandardCharsets.UTF_8);
        assertTrue(events.contains("uncaught exception"));
        assertTrue(events.contains("java.lang.IllegalStateException: boom"));
    }

    /** A crash report that cannot be saved is logged as an error. */
    @Test
    public void unsavedCrashReportIsLogged() throws Exception {
        // A directory at the events file's path keeps the crash report from being written as a
        // file.
        EventSender.eventsFile(phone.app).mkdirs();
        Tracker.startTracking(phone.app);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        // The failed save shows up as an error-level entry under the tracker's log tag.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.type == Log.ERROR));
    }
}
