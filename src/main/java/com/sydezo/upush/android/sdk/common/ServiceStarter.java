package com.sydezo.upush.android.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Starts the push services. On API 26+ they are started as foreground services, which call
 * startForeground in onStartCommand.
 */
public class ServiceStarter {
    private static final String LOG_TAG = ServiceStarter.class.toString();

    public static void start(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (IllegalStateException e) {
            // Also catches ForegroundServiceStartNotAllowedException (API 31+), thrown when a start
            // from the background is not allowed; the start is then skipped.
            ULog.e(LOG_TAG, "start service failed", e.toString());
        }
    }
}
