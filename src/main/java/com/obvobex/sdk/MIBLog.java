/*
 * Sends SDK log messages to logcat and, depending on how init ran, to a remote forwarder and a
 * file logger, filtering each message against one process-wide minimum level. Each log* call
 * delegates to a matching *Recorded method. That method compares priorities, truncates the text,
 * writes to android Log under a "MIB/<tag>/" tag, forwards remotely when asked and a writer
 * exists, and appends to the file when file logging was enabled. Until init runs, only logcat
 * receives output. All state is static; only init and reset lock on the class.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Logging helper over android {@link Log} that can also write to a file logger and forward to a remote logger.
 */
public class MIBLog {
    private static String tag = MIBLog.class.getSimpleName();
    /**
     * With the default ERROR, only error messages pass until setLevel changes it.
     */
    private static Level level = Level.ERROR;
    /**
     * Stays null until init runs; remote forwarding checks it because it reads the context from
     * this writer, which writes to a file only when init ran with logToFile set.
     */
    private static FileLogger writer;
    private static boolean writerEnabled = false;
    private static boolean initialized = false;

    public enum Level {
        VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, NONE
    }

    static void setLevel(Level newLevel) {
        level = newLevel;
    }

    static Level getLevel() {
        return level;
    }

    /**
     * Maps one-letter codes to levels; no code maps to NONE. An unknown or null code logs an
     * error, which is itself subject to the current level, then throws UNKOWN_LOG_LEVEL_NAME.
     */
    static MIBLog.Level levelFromCode(String levelCode) throws MIBException {

        if ("V".equals(levelCode)) {
            return Level.VERBOSE;
        } else if ("D".equals(levelCode)) {
            return Level.DEBUG;
        } else if ("I".equals(levelCode)) {
            return Level.INFO;
        } else if ("W".equals(levelCode)) {
            return Level.WARN;
        } else if ("E".equals(levelCode)) {
            return Level.ERROR;
        } else if ("A".equals(levelCode)) {
            return Level.ASSERT;
        } else {
            logError(tag, "getLevelFromName: unknown code " + levelCode);
            throw new MIBException(MIBError.Name.UNKOWN_LOG_LEVEL_NAME);
        }
    }

    /**
     * Accepts enum names, including NONE; ASSERT is not matched here, so it falls through to the
     * exception like any unknown or null name.
     */
    static MIBLog.Level levelFromName(String levelName) throws MIBException {
        if (Level.VERBOSE.name().equals(levelName)) {
            return Level.VERBOSE;
        } else if (Level.DEBUG.name().equals(levelName)) {
            return Level.DEBUG;
        } else if (Level.INFO.name().equals(levelName)) {
            return Level.INFO;
        } else if (Level.WARN.name().equals(levelName)) {
            return Level.WARN;
        } else if (Level.ERROR.name().equals(levelName)) {
            return Level.ERROR;
        } else if (Level.NONE.name().equals(levelName)) {
            return Level.NONE;
        } else {
            logError(tag, "getLevelFromName: unknown enum name " + levelName);
            throw new MIBException(MIBError.Name.UNKOWN_LOG_LEVEL_NAME);
        }
    }

    /**
     * Element 0 of the trace is logEnter itself and element 1 is its caller, whose class, method
     * and line are logged. The line appears only when the level is VERBOSE.
     */
    static void logEnter(String tag) {
        Throwable t = new Throwable();
        StackTraceElement[] elements = t.fillInStackTrace().getStackTrace();
        if (elements.length <= 1) {
            return;
        }

        // local-only trace of the caller, never forwarded to the remote logger
        logVerboseRecorded(tag, "--> enter: " + elements[1].getClassName() + "." + elements[1].getMethodName() +
                ":" + elements[1].getLineNumber(), false);
    }

    /**
     * For example, "MIBListener" becomes "MIB/MIBListener/".
     */
    private static String buildTag(String subTag) {
        return "MIB"+"/" + subTag+"/";
    }

    /**
     * A lower number means more severe. A message passes when the current level's priority is not
     * below its own: with WARN (1) current, ERROR (0) and WARN (1) pass and INFO (2) is dropped.
     * ASSERT and NONE return -1, below every message priority, so all messages are dropped, and
     * each check writes an "Unknown level" error straight to logcat.
     */
    private static int levelPriority(Level level) {
        switch (level) {
            case ERROR:
                return 0;
            case WARN:
                return 1;
            case INFO:
                return 2;
            case DEBUG:
                return 3;
            case VERBOSE:
                return 4;
            default:
                Log.e(buildTag(tag), "Unknown level: "+level.name());
                return -1;
        }
    }

    /**
     * A repeated call only logs a debug note and carries on. File logging is switched on only when
     * logToFile is true and init has not yet succeeded with it. Otherwise the writer is created
     * just to hold the context for remote forwarding, and only if it is still null, so a later
     * call does not replace that context.
     */
    static void init(final Context context, final boolean logToFile) {
        synchronized (MIBLog.class) {
            if (initialized) {
                Log.d("/MIB/MIBLog", "Log already initialized");
            }

            if (logToFile && !initialized) {
                initialized = true;
                writerEnabled = true;
                writer = FileLogger.getInstance();
                writer.init(context);
            } else if (writer == null) {
                writer = FileLogger.getInstance();
                writer.context = context;
            }
        }
    }

    /**
     * Clearing initialized lets a later init with logToFile run writer.init again; writer and
     * writerEnabled keep their current values.
     */
    static synchronized void reset() {
        if(FileLogger.getInstance()!=null) {
            FileLogger.getInstance().close();
        }
        initialized = false;
    }

    /**
     * Returns null for an empty message, and the logcat calls then print "null" through
     * String.valueOf. Longer text keeps its first 1024 characters plus "...", so a 1500-character
     * message becomes 1027 characters.
     */
    private static String truncateMessage(String message) {
        if (MIBHelpers.isEmpty(message)) {
            return null;
        }

        if (message.length() > 1024) {
            message = message.substring(0, 1024) + "...";
        }
        return message;
    }

    static void logInfo(String tag, String message) {
        logInfoRecorded(tag, message, true);
    }

    /**
     * The remote path reads only the context from writer, so it works after either init branch.
     * File output goes through FileLogger.getInstance() and is gated by writerEnabled. Passing
     * remoteLog false keeps the message local.
     */
    static void logInfoRecorded(String tag, String message, boolean remoteLog) {
        if (levelPriority(level) < levelPriority(Level.INFO)) {
            return;
        }

        String truncated = truncateMessage(message);
        Log.i(buildTag(tag), String.valueOf(truncated));
        if (remoteLog&&writer!=null) {
            RemoteLogForwarder.logToRemote(writer.context, Level.INFO, "MIBSDK/" + tag, truncated, null);
        }
        if (writerEnabled) {
            FileLogger.getInstance().write(Log.INFO, tag, truncated, null);
        }
    }

    static void logError(String tag, String message) {
        logErrorRecorded(tag, message, true);
    }

    /**
     * Error messages pass at every level except ASSERT and NONE.
     */
    static void logErrorRecorded(String tag, String message, boolean remoteLog) {
        if (levelPriority(level) < levelPriority(Level.ERROR)) {
            return;
        }

        String truncated = truncateMessage(message);
        Log.e(buildTag(tag), String.valueOf(truncated));

        if (remoteLog&&writer!=null) {
            RemoteLogForwarder.logToRemote(writer.context, Level.ERROR, "MIBSDK/" + tag, truncated, null);
        }
        if (writerEnabled) {
            FileLogger.getInstance().write(Log.ERROR, tag, truncated, null);
        }
    }


    static void logWarn(String tag, String message) {
        logWarnRecorded(tag, message, true);
    }

    /**
     * Warnings pass when the level is WARN, INFO, DEBUG or VERBOSE.
     */
    static void logWarnRecorded(String tag, String message, boolean remoteLog) {
        if (levelPriority(level) < levelPriority(Level.WARN)) {
            return;
        }

        String truncated = truncateMessage(message);
        Log.w(buildTag(tag), String.valueOf(truncated));
        if (remoteLog&&writer!=null) {
            RemoteLogForwarder.logToRemote(writer.context, Level.WARN, "MIBSDK/" + tag, truncated, null);
        }
        if (writerEnabled) {
            FileLogger.getInstance().write(Log.WARN, tag, truncated, null);
        }


}

    static void logWarnThrowable(String tag, String message, Throwable throwable) {
        logWarnThrowableRecorded(tag, message, throwable, true);
    }

    static void logWarnThrowableRecorded(String tag, String message, Throwable throwable, boolean remoteLog) {
        if (levelPriority(level) < levelPriority(Level.WARN)) {
            return;
        }

        String truncated = truncateMessage(message);
        // Unlike the plain variants, the truncated text goes to Log.w without String.valueOf, so a
        // null message is passed as is, together with the throwable.
        Log.w(buildTag(tag), truncated, throwable);
        if (remoteLog&&writer!=null) {
            RemoteLogForwarder.logToRemote(writer.context, Level.WARN, "MIBSDK/" + tag, truncated, throwable);
        }
        if (writerEnabled) {
            FileLogger.getInstance().write(Log.WARN, tag, truncated, throwable);
        }
    }

    static void logDebug(String tag, String message) {
        logDebugRecorded(tag, message, true);
    }

    /**
     * Debug messages pass only at DEBUG or VERBOSE.
     */
    static void logDebugRecorded(String tag, String message, boolean remoteLog) {
        if (levelPriority(level) < levelPriority(Level.DEBUG)) {
            return;
        }

        String truncated = truncateMessage(message);
        Log.d(buildTag(tag), String.valueOf(truncated));
        if (remoteLog&&writer!=null) {
            RemoteLogForwarder.logToRemote(writer.context, Level.DEBUG, "MIBSDK/" + tag, truncated, null);
        }
        if (writerEnabled) {
            FileLogger.getInstance().write(Log.DEBUG, tag, truncated, null);
        }
    }

    static void logErrorThrowable(String tag, String message, Throwable throwable) {
        logErrorThrowableRecorded(tag, message, throwable, true);
    }

    static void logErrorThrowableRecorded(String tag, String message, Throwable throwable, boolean remoteLog) {
        if (levelPriority(level) < levelPriority(Level.ERROR)) {
            return;
        }

        String truncated = truncateMessage(message);
        Log.e(buildTag(tag), truncated, throwable);
        if (remoteLog&&writer!=null) {
            RemoteLogForwarder.logToRemote(writer.context, Level.ERROR, "MIBSDK/" + tag, truncated, throwable);
        }
        if (writerEnabled) {
            FileLogger.getInstance().write(Log.ERROR, tag, truncated, throwable);
        }
    }

    static void logVerbose(String tag, String message) {
        logVerboseRecorded(tag, message, true);
    }

    static void logVerboseRecorded(String tag, String message, boolean remoteLog) {
        // Passes only when the level is VERBOSE, the last step of the priority scale.
        if (levelPriority(level) < levelPriority(Level.VERBOSE)) {
            return;
        }

        String truncated = truncateMessage(message);
        Log.v(buildTag(tag), String.valueOf(truncated));
        if (remoteLog&&writer!=null) {
            RemoteLogForwarder.logToRemote(writer.context, Level.VERBOSE, "MIBSDK/" + tag, truncated, null);
        }
        if (writerEnabled) {
            FileLogger.getInstance().write(Log.VERBOSE, tag, truncated, null);
        }
    }
}
