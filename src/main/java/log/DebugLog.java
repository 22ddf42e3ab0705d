/*
 * Static, non-instantiable helpers that log a throwable at warn or error level under the fixed tag
 * "DebugLog".
 */
package log;

import android.util.Log;

/**
 * Logs caught throwables through android.util.Log under one tag.
 */
public final class DebugLog {
    private static final String TAG = "DebugLog";

    private DebugLog() {
    }

    public static void warn(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void error(Throwable throwable) {
        // String.valueOf logs "null" for a throwable without a message.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
