/*
 * Reports whether the app's push service is running, by searching the ActivityManager's list of
 * running services for the package name plus ":upush2".
 */
package com.sydezo.uya.capacitor.upush.plugin.util;

import android.app.ActivityManager;
import android.content.Context;

public class DeviceUtil {
    public static boolean isUPushServiceRunning(Context context) {
        String serviceProcess = context.getPackageName() + ":upush2";
        boolean running = false;
        // Scans up to 500 running services and accepts a match on either the service class name or
        // the process name; the loop keeps going after a match.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(500)) {
            if (serviceProcess.equals(runningServiceInfo.service.getClassName())) {
                running = true;
            }
            if (serviceProcess.equals(runningServiceInfo.process)) {
                running = true;
            }
        }
        return running;
    }
}
