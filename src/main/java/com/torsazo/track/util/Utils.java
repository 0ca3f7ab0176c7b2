/*
 * Logging helpers under the LogSDK tag, a blank-text check and a thread factory for low-priority
 * background threads.
 */
package com.torsazo.track.util;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {
    private static final String TAG = "LogSDK";

    public static boolean isNullOrEmpty(CharSequence text) {
        // True for null, empty or whitespace-only text: "  " is not empty, but its trimmed length
        // is 0.
        return TextUtils.isEmpty(text) || TextUtils.getTrimmedLength(text) == 0;
    }

    public static void debug(String format, Object... args) {
        // Locale.US keeps numbers in log lines formatted the same whatever the device locale.
        Log.d(TAG, String.format(Locale.US, format, args));
    }

    public static void error(Throwable e, String format, Object... args) {
        Log.e(TAG, String.format(Locale.US, format, args), e);
    }

    public static class BackgroundThreadFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable runnable) {
            return new Thread(new Runnable() {
                @Override
                public void run() {
                    // Set inside the new thread, because setThreadPriority changes the priority of
                    // the thread that calls it; threads are named LogSDK-1, LogSDK-2 and so on.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    runnable.run();
                }
            }, "LogSDK-" + count.incrementAndGet());
        }
    }
}
