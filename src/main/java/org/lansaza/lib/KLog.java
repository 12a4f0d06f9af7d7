/*
 * Static logger over android.util.Log, driven by process-wide state that configure sets: a minimum
 * level, a tag prefix and a global tag. A message prints when its level is at or above
 * currentLevel, or when Log.isLoggable allows it for the global tag. INFO and higher also go to
 * Crashlytics as log lines, whether printed or not. Error and warn append callerInfo, and the
 * varargs methods format with Locale.US.
 */
package org.lansaza.lib;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

/**
  工具类,日志类
 */
public class KLog {
    /**
     * Lower values print more. With the default DEBUG (3), VERBOSE (2) messages are dropped unless
     * the global tag is loggable at that level.
     */
    private static int currentLevel = Log.DEBUG;
    // Maximum tag length
    private static final int logLevel = 23;

    private static String tagPrefix = "";
    /**
     * Read only through Log.isLoggable, so enabling a level for this tag on the device can print
     * messages below currentLevel.
     */
    private static String globalTag = "";

    private KLog() {}

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message + callerInfo());
    }

    public static void error(String tag, String message, Throwable tr) {
        println(Log.ERROR, tag, message  + callerInfo(), tr);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message + callerInfo());
    }

    public static void warn(String tag, String message, Throwable tr) {
        println(Log.WARN, tag, message  + callerInfo(), tr);
    }

    public static void info(String tag, String message) {
        // The text is passed unformatted, so a '%' prints as is. A call with only tag and message
        // resolves here rather than to the varargs overload.
        log(Log.INFO, tag, message);
    }

    public static void info(String tag, String message, Object... args) {
        logFormatted(Log.INFO, tag, message, args);
    }

    public static void debug(String tag, String message, Object... args) {
        if (KLog.isDebugEnabled()) {
            KLog.logFormatted(Log.DEBUG, tag, message, args);
        }
    }

    public static void verbose(String tag, String message, Object... args) {
        if (KLog.isVerboseEnabled()) {
            KLog.logFormatted(Log.VERBOSE, tag, message, args);
        }
    }

    // The short names that callers use for the levels above
    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void e(String tag, String message, Throwable tr) {
        error(tag, message, tr);
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void w(String tag, String message, Throwable tr) {
        warn(tag, message, tr);
    }

    /**
     * This always goes through the formatting overload, so i(tag, "100%") fails in String.format
     * and logs a KLOG format warning instead of the message.
     */
    public static void i(String tag, String message, Object... args) {
        info(tag, message, args);
    }

    public static void d(String tag, String message, Object... args) {
        debug(tag, message, args);
    }

    public static void v(String tag, String message, Object... args) {
        verbose(tag, message, args);
    }

    private static void logFormatted(int type, String tag, String message, Object... args) {
        try {
            // Format errors, such as fewer args than the pattern needs, are caught here and never
            // reach the caller, but the original message is dropped.
            KLog.log(type, tag, String.format(Locale.US, message, args));
        } catch (Exception e) {
            KLog.warn("KLOG", "Format error", e);
        }
    }

    public static boolean isVerboseEnabled() {
        return currentLevel <= Log.VERBOSE;
    }

    public static boolean isDebugEnabled() {
        return currentLevel <= Log.DEBUG;
    }

    private static void log(int type, String tag, String message) {
        println(type, tag, message, null);
    }

    // Prints when the level allows it, INFO and above also go to Crashlytics
    public static void println(int type, String tag, String message, Throwable tr) {
        // The level check short-circuits, so isLoggable runs only for messages below currentLevel.
        // For example, with level WARN an INFO message prints only if the global tag is loggable
        // at INFO.
        if (currentLevel <= type || Log.isLoggable(globalTag, type)) {
            Log.println(type, tag, message);
            if (tr != null) {
                Log.println(type, tag, android.util.Log.getStackTraceString(tr));
            }
        }
        // This does not depend on currentLevel: INFO, WARN, ERROR and ASSERT are sent even when
        // not printed. The throwable is not sent, and any exception from Crashlytics stays inside
        // this method.
        if (type >= android.util.Log.INFO) {
            // Reports to crash analytics
            try {
                // For example, warn("KServiceReceiver", "Error on update") records
                // "W/KServiceReceiver Error on update" plus any callerInfo suffix.
                FirebaseCrashlytics.getInstance().log(levelName(type) + "/" + tag + " " + message);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    private static String levelName(int type) {
        String levelName = "?";
        switch(type) {
            case Log.VERBOSE: levelName = "V"; break;
            case Log.DEBUG: levelName = "D"; break;
            case Log.ASSERT: levelName = "A"; break;
            case Log.INFO: levelName = "I"; break;
            case Log.WARN: levelName = "W"; break;
            case Log.ERROR: levelName = "E"; break;
        }
        return levelName;
    }

    public static void setLevel(int level) {
        currentLevel = level;
    }

    @NonNull
    public static String tagFor(@Nullable Class cls) {
        return cls != null ? truncateTag(cls.getSimpleName()) : "";
    }

    @NonNull
    public static String makeLogTag(@Nullable Class cls) {
        return tagFor(cls);
    }

    @NonNull
    private static String truncateTag(String tag) {
        // Names longer than logLevel (23) keep their first 22 characters. The prefix is added
        // afterwards, so a 2-character prefix gives a 24-character tag.
        if (tag.length() > logLevel) {
            tag = tag.substring(0, logLevel - 1);
        }
        return tagPrefix + tag;
    }

    @NonNull
    public static String callerInfo() {
        if (currentLevel == Log.VERBOSE) {
            StackTraceElement[] stackTraceElements = Thread.currentThread()
                    .getStackTrace();
            StringBuilder output = new StringBuilder();
            int maxLevel = Math.min(8, stackTraceElements.length);
            int minLevel = Math.max(0, stackTraceElements.length - 4);
            for (int i = minLevel; i < maxLevel; i++) {
                output.append(stackTraceElements[i].getFileName())
                        .append(":")
                        .append(stackTraceElements[i].getLineNumber());
                if (i != maxLevel - 1) {
                    output.append(", ");
                }
            }
            // replaceAll takes a regex and strips every ".java", turning "KLog.java:236,
            // Foo.java:12" into "KLog:236, Foo:12".
            String trace = output.toString();
            // Remove extension
            return " [" + trace.replaceAll("\\.java", "") + "]";
        }
        return "";

    }

    /**
     * tagFor reads tagPrefix when it is called. Tags already stored in static fields, such as
     * LOG_TAG constants, keep the prefix that was current when their class was initialized.
     */
    public static void configure(String globalTag, String tagPrefix, int level) {
        KLog.tagPrefix = tagPrefix;
        KLog.globalTag = globalTag;
        setLevel(level);
    }
}
