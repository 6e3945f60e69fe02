/*
 * Filters log output by one process-wide minimum priority and forwards what passes to
 * android.util.Log. Every printAPLog overload ends in the one taking a Level and a String tag, and
 * printError checks the ERROR priority the same way. Overloads taking a Class use its simple name
 * as the tag.
 */
package com.milerix.manager.log;

import android.util.Log;

/**
 * The SDK's logger, through android.util.Log. Only messages at or above the current level are
 * printed (android.util.Log numbering; APLogManager sets it).
 */
public class APLog {

    public enum Level {
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

        /**
         * The android.util.Log constant for this level, compared with minPriority and passed to
         * Log.println.
         */
        private final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    /**
     * Volatile so a level set on one thread is seen by loggers on others; INFO (4) by default, so
     * DEBUG (3) and VERBOSE (2) messages are dropped until the level is lowered.
     */
    private static volatile int minPriority = Log.INFO;

    public static void setLevel(int priority) {
        minPriority = priority;
    }

    public static int getLevel() {
        return minPriority;
    }

    public static void printAPLog(String tag, String message) {
        // Overloads without a level log at DEBUG.
        printAPLog(Level.DEBUG, tag, message);
    }

    public static void printAPLog(Class<?> tag, String message) {
        printAPLog(Level.DEBUG, tag.getSimpleName(), message);
    }

    public static void printAPLog(Level level, Class<?> tag, String message) {
        printAPLog(level, tag.getSimpleName(), message);
    }

    public static void printAPLog(Level level, String tag, String message) {
        if (level.priority >= minPriority) {
            // String.valueOf turns a null message into the text "null" instead of handing null to
            // Log.
            Log.println(level.priority, tag, String.valueOf(message));
        }
    }

    public static void printError(String tag, Throwable error) {
        if (Level.ERROR.priority >= minPriority) {
            // A throwable without a message is logged as "null", with its stack trace.
            Log.e(tag, String.valueOf(error.getMessage()), error);
        }
    }

    public static void printError(Class<?> tag, Throwable error) {
        printError(tag.getSimpleName(), error);
    }
}
