// Stand-in for the maker SDK's logger (Logger, LogUtil and common.e.h in the code), written over android.util.Log.
package com.torsazo.android.common.utils;

import android.util.Log;

public class Logger {
    private static volatile boolean debug;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void debug(String tag, String format, Object... args) {
        if (debug) {
            Log.d(tag, format(format, args), throwable(args));
        }
    }

    public static void log(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, format(format, args), throwable(args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args), throwable(args));
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args), throwable(args));
    }

    /** A Throwable given as the first argument is logged with the message, not formatted into it. */
    private static Throwable throwable(Object[] args) {
        return args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null;
    }

    private static String format(String format, Object[] args) {
        if (throwable(args) != null) {
            Object[] rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            args = rest;
        }
        return args.length == 0 ? format : String.format(format, args);
    }
}
