/*
 * Forwards log calls to android.util.Log at the debug, error, info, verbose and warn levels,
 * joining the message parts into one line. Each call is dropped when isLog is false.
 */
package com.sydezo.upush.android.sdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class ULog {
    /**
     * No method in this class changes it, so it stays true.
     */
    private static boolean isLog = true;
    public static void d(String tag, String... msgs) {
        if (!isLog) {
            return;
        }
        Log.d(tag, toLine(msgs));
    }

    public static void e(String tag, String... msgs) {
        if (!isLog) {
            return;
        }
        Log.e(tag, toLine(msgs));
    }

    public static void i(String tag, String... msgs) {
        if (!isLog) {
            return;
        }
        Log.i(tag, toLine(msgs));
    }

    /**
     * True when the app is marked debuggable; any exception gives false.
     */
    private static boolean isApkInDebug(Context ctx) {
        try {
            ApplicationInfo info = ctx.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each part is followed by one space, so ("a", "b") becomes "a b " with a trailing space, and
     * a null part prints as "null".
     */
    private static String toLine(String... msgs) {
        StringBuilder line = new StringBuilder();
        for (String value : msgs) {
            line.append(value).append(" ");
        }
        return line.toString();
    }

    public static void v(String tag, String... msgs) {
        if (!isLog) {
            return;
        }
        Log.v(tag, toLine(msgs));
    }

    public static void w(String tag, String... msgs) {
        if (!isLog) {
            return;
        }
        Log.w(tag, toLine(msgs));
    }

    public static boolean getIsLog() {
        return isLog;
    }

}
