/*
 * Gates logcat output behind the shared static isLog flag: each level method joins its messages
 * with toLine and forwards the result to the matching android.util.Log call only while isLog is
 * true.
 */
package com.sydezo.uprtc.android.sdk.utils;

import android.util.Log;

public class ULog {

    /**
     * Defaults to false, so nothing is logged until some caller sets it to true.
     */
    public static boolean isLog;

    /**
     * Appends a space after every message, including the last, so ("a", "b") gives "a b "; no
     * messages gives an empty string, and a null element is appended as "null".
     */
    private static String toLine(String... messages) {
        StringBuilder line = new StringBuilder();
        for (String message : messages) {
            line.append(message);
            line.append(" ");
        }
        return line.toString();
    }

    public static void v(String tag, String... messages) {
        if (isLog) {
            Log.v(tag,toLine(messages));
        }
    }

    public static void d(String tag, String... messages) {
        if (isLog) {
            Log.d(tag,toLine(messages));
        }
    }

    public static void i(String tag, String... messages) {
        if (isLog) {
            Log.i(tag,toLine(messages));
        }
    }

    public static void w(String tag, String... messages) {
        if (isLog) {
            Log.w(tag,toLine(messages));
        }
    }

    public static void e(String tag, String... messages) {
        if (isLog) {
            Log.e(tag,toLine(messages));
        }
    }
}
