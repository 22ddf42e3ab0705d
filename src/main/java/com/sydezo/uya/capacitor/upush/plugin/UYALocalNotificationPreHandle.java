/*
 * Tells the SDK, before each local notification, whether the app is in the foreground:
 * onNotificationWillAppear returns 0 for foreground and 1 for background. The constructor sets the
 * flag from an ActivityManager check. Afterwards, "UYA_onActivityLifecycle" broadcasts from
 * UPushPlugin's start and stop hooks keep it current. The same receiver also writes the call
 * status changes carried by "UYA_onCallStatusChanged" into CallStatusSqlite, and onDestroy
 * unregisters the receiver that the constructor registered.
 */
package com.sydezo.uya.capacitor.upush.plugin;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.sydezo.upush.android.sdk.UMessage;
import com.sydezo.upush.android.sdk.UPushLocalNotificationPreHandle;
import com.sydezo.uya.capacitor.upush.plugin.dao.CallStatusSqlite;

import java.util.List;

public class UYALocalNotificationPreHandle extends UPushLocalNotificationPreHandle {

    private boolean foreground = true;
    private final UYALocalNotificationPreHandleReceiver mReceiver = new UYALocalNotificationPreHandleReceiver();
    private static final String tag = UYALocalNotificationPreHandle.class.toString();

    public class UYALocalNotificationPreHandleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("UYA_onActivityLifecycle".equals(action)) {
                // A broadcast without the extra counts as foreground.
                foreground = intent.getBooleanExtra("foreground", true);
            } else if ("UYA_onCallStatusChanged".equals(action)) {
                String callId = intent.getStringExtra("callId");
                int status = intent.getIntExtra("status", 0);
                Log.d(tag, "onCallStatusChanged " + callId + " " + status);
                // The database is opened and closed for each broadcast, so no handle is held
                // between events.
                CallStatusSqlite sqlite = new CallStatusSqlite(context);
                sqlite.setStatus(callId, status);
                sqlite.close();
            }
        }
    }

    public UYALocalNotificationPreHandle(Context context) {
        super(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("UYA_onActivityLifecycle");
        filter.addAction("UYA_onCallStatusChanged");
        ContextCompat.registerReceiver(context, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Starting value, needed because no lifecycle broadcast arrives until the next activity
        // start or stop.
        foreground = isForeground(context);
    }

    public boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null; that case, like finding no matching foreground
        // process, counts as background.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                if (processInfo.processName.equals(context.getPackageName())
                        && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onDestroy(Context context) {
        if (mReceiver != null) {
            try {
                // Exceptions here, such as unregistering a receiver that is not registered, are
                // only printed.
                context.unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //应用在前台时返回0，在后台时返回1
    @Override
    public Integer onNotificationWillAppear(Context context, NotificationCompat.Builder notify, UMessage msg) {
        return foreground ? 0 : 1;
    }
}
