package com.obbelia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the embedded third-party analytics agent that Tracker feeds; the agent itself can't
 * be had and no server of its own is reachable. It queues each event (and each uncaught exception
 * CrashReportHandler reports) as a Packet and appends the queue to the app's files; nothing leaves
 * the device.
 */
final class EventSender {
    static long refreshDelay = 10000;
    /** The one agent; it also takes the reports of CrashReportHandler. */
    static final EventSender errorReporter = new EventSender();
    private static Context context;

    final Handler handler = new Handler(Looper.getMainLooper());
    boolean loaded;
    private final List<byte[]> queue = new ArrayList<byte[]>();

    static void setVersion(String v) {
    }

    /** The first init starts the crash report handler, as the agent does. */
    static void init(Context ctx, String apiKey) {
        if (context == null) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler());
        }
        context = ctx.getApplicationContext();
        errorReporter.handler.post(new LoadTask(errorReporter, context, false));
    }

    static void onSessionStart() {
    }

    static void onSessionEnd() {
        logEvent("session end");
    }

    static void logEvent(String event) {
        logEvent(event, null);
    }

    static void logEvent(String event, Map params) {
        synchronized (errorReporter.queue) {
            errorReporter.queue.add(new Packet(event, params, System.currentTimeMillis()).serialize());
        }
    }

    final void reportError(Throwable e) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("error", String.valueOf(e));
        logEvent("uncaught exception", params);
        if (context != null) {
            sendPending(context);
        }
    }

    static File eventsFile(Context ctx) {
        return new File(ctx.getFilesDir(), "agent-events.bin");
    }

    /** Appends the queued events to the events file. */
    static void sendPending(Context ctx) {
        synchronized (errorReporter.queue) {
            try {
                FileOutputStream out = new FileOutputStream(eventsFile(ctx), true);
                for (byte[] packet : errorReporter.queue) {
                    out.write(packet);
                }
                out.close();
                errorReporter.queue.clear();
            } catch (IOException e) {
                AppLog.e("FlurryAgent", "", e);
            }
        }
    }

    /** Earlier runs' events stay in the events file; nothing to load. */
    static void load(EventSender owner, Context ctx) {
        owner.loaded = true;
    }

    /** Starts a poll: a forced one runs once, else it is refreshed once later. */
    static void startPoll(EventSender owner, Context ctx, boolean force) {
        owner.handler.post(new PollTask(owner, force, ctx));
    }

    final void prepare() {
    }

    final void process() {
        sendPending(context);
    }

    static void pollOnce(EventSender owner) {
        owner.handler.post(new PollTask(owner, true, context));
    }

    static void onPollDone() {
    }
}
