/*
 * The library's log. Every method takes a tag and any mix of values: a Throwable among them is
 * logged as the cause, the rest are joined into the message.
 */
package com.raltatia.datacollection.utils;

import android.util.Log;

public class Logger {

    public static void log(String tag, Object... args) {
        write(Log.DEBUG, tag, args);
    }

    public static void d(String tag, Object... args) {
        write(Log.DEBUG, tag, args);
    }

    public static void debug(String tag, Object... args) {
        write(Log.DEBUG, tag, args);
    }

    public static void info(String tag, Object... args) {
        write(Log.INFO, tag, args);
    }

    public static void warn(String tag, Object... args) {
        write(Log.WARN, tag, args);
    }

    public static void e(String tag, Object... args) {
        write(Log.ERROR, tag, args);
    }

    public static void error(String tag, Object... args) {
        write(Log.ERROR, tag, args);
    }

    public static void logError(String tag, Object... args) {
        write(Log.ERROR, tag, args);
    }

    public static void logException(String tag, Object... args) {
        write(Log.ERROR, tag, args);
    }

    public static void logThrowable(String tag, Object... args) {
        write(Log.ERROR, tag, args);
    }

    public static void logWithThrowable(String tag, Object... args) {
        write(Log.ERROR, tag, args);
    }

    private static void write(int priority, String tag, Object... args) {
        StringBuilder message = new StringBuilder();
        Throwable throwable = null;
        for (Object arg : args) {
            if (arg instanceof Throwable && throwable == null) {
                throwable = (Throwable) arg;
            } else {
                message.append(arg);
            }
        }
        if (throwable != null) {
            message.append('\n').append(Log.getStackTraceString(throwable));
        }
        Log.println(priority, tag == null ? "datacollection" : tag, message.toString());
    }
}
