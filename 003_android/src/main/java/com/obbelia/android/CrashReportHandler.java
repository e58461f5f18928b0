/*
 * Reports each uncaught exception through EventSender.errorReporter, logs a failure of that report
 * instead of throwing it, then passes the exception on to the default handler present at
 * construction, if there was one.
 */
package com.obbelia.android;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

  CrashReportHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        try {
            EventSender.errorReporter.reportError(e);
        } catch (Throwable reportFailure) {
            AppLog.e("FlurryAgent", "", reportFailure);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
