/*
 * Installs a process-wide uncaught-exception handler that logs the crash's stack trace and scans
 * it for one fixed frame name. On a match it hands MIBManager.destroyService a task that
 * uninstalls the TA from the app's data directory. install saves the previous default handler in a
 * static field, and every crash is passed on to it afterwards, so the platform's usual crash
 * handling still runs. dataDirPath is static and reset by each constructor call, so the latest
 * install decides the uninstall path.
 */
package com.obvobex.sdk;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "MIBUncaughtExceptionHandler";

    private static Thread.UncaughtExceptionHandler defaultHandler;
    private static String dataDirPath;

    private CrashHandler(Context context) {
        dataDirPath = MIBHelpers.getDataDirPath(context);
        MIBLog.logDebug(TAG, "Set uncaught exception handler");
    }

    /**
     * Returns true when the dump contains any listed frame name; the list has a single entry.
     */
    private boolean isTaCorruptionDump(String dump) {
        List<String> forbiddenLines = new ArrayList<>();

        String taProgressCrash = "com.gemalto.inblue.taadmin.TaAdmin.notifyProgress";

        forbiddenLines.add(taProgressCrash);

        for (String forbiddenLine : forbiddenLines) {
            if (dump.contains(forbiddenLine)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        MIBLog.logError(TAG, "App has crashed");

        final StringWriter result = new StringWriter();
        // Throwables inside are rethrown and only Exceptions are caught and logged here. In every
        // case the outer finally forwards the crash to the saved handler.
        try {
            final PrintWriter printWriter = new PrintWriter(result);

            try {
                e.printStackTrace(printWriter);
                // Closing flushes the trace into the StringWriter before toString reads it.
                printWriter.close();

                final String crashDump = result.toString();
                MIBLog.logError(TAG, "Crash: " + crashDump);
                handleCrashDump(crashDump);

            } catch (final Throwable ex) {
                throw ex;
            } finally {
                printWriter.close();
            }

        } catch (final Exception ex) {
            MIBLog.logErrorThrowable(TAG,
                "Cannot create printWriter", ex);
        } finally {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        }

    }

    /**
     * A second install keeps the handler saved by the first one, so a CrashHandler never chains to
     * itself.
     */
    static void install(Context context) {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
    }

    private void handleCrashDump(String crashDump) {
        final MIBTa mibTa = MIBTa.getInstance();

        if (isTaCorruptionDump(crashDump)) {
            MIBLog.logWarn(TAG, "TA corruption detected in dump.");
            MIBManager.destroyService(new Runnable() {
                @Override
                public void run() {
                    // Runs inside the task handed to destroyService, using the path captured at
                    // install.
                    mibTa.uninstall(dataDirPath);
                }
            });
        }
    }
}
