/*
 * Static helpers for querying the host app and the device: whether a service is running, the app
 * label, battery-optimization exemption, a hashed device identifier and the launcher activity
 * class. getDeviceId hashes its inputs with StringUtil.md5. getMainClass shares a static cache
 * with the "mainClass" preference stored through PreferenceHelper.
 */
package com.sydezo.upush.android.sdk.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.List;

public class AppUtil {
    @SuppressWarnings("unused")
    private final static String tag = AppUtil.class.toString();
    /**
     * Process-wide cache for getMainClass; it stays null until a lookup finds a launcher activity.
     */
    private static String mainClassName = null;

    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isRunning = false;
        // Only the first 200 running services the system reports are scanned. A match on either
        // the component class name or the process name counts, and the loop keeps going after a
        // hit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(200)) {
            if (serviceName.equals(service.service.getClassName())) {
                isRunning = true;
            }
            if (serviceName.equals(service.process)) {
                isRunning = true;
            }
        }
        return isRunning;
    }

    /**
     * 根据 Context 获取应用名称
     *
     * @param context Context
     * @return 返回当前应用AppName
     */
    public static String getAppName(Context context) {
        PackageManager pm = null;
        ApplicationInfo appInfo = null;
        try {
            // The label comes from this package's own ApplicationInfo, read through the
            // application context's PackageManager.
            pm = context.getApplicationContext().getPackageManager();
            appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (String) pm.getApplicationLabel(appInfo);
    }

    public static boolean isBatteryOptimizationIgnored(Context context) {
        String packageName = context.getPackageName();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // True when this package is on the system's battery-optimization exemption list.
        return powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * 生成设备信息,为硬件描述
     */
    public static String getDeviceId(Context context) {
        // The Build fields, ANDROID_ID and package name are joined without separators and then
        // MD5-hashed into 32 lowercase hex characters. The same app on the same device gets the
        // same id, and another package on that device gets a different one.
        StringBuilder sb = new StringBuilder();
        sb.append(Build.ID);
        sb.append(Build.DEVICE);
        sb.append(Build.BOARD);
        sb.append(Build.BRAND);
        sb.append(Build.HARDWARE);
        sb.append(Build.PRODUCT);
        sb.append(Build.MODEL);
        sb.append(getAndroidId(context));
        sb.append(context.getPackageName());
        return StringUtil.md5(sb.toString());
    }

    private static String getAndroidId(Context context) {
        // Reads the ANDROID_ID key through the app's content resolver.
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMainClass(final Context ctx) {
        String mainClassToken = "mainClass";

        // Lookup order is the static cache, then the persisted preference, then a PackageManager
        // query. Each later step runs only when the earlier ones found nothing.
        if (mainClassName != null) {
            return mainClassName;
        }

        PreferenceHelper sp = PreferenceHelper.getInstance(ctx);

        String storedName;
        if ((storedName = sp.getString(mainClassToken, null)) != null) {
            // Also fills the static cache, so later calls skip the preference read.
            return mainClassName = storedName;
        }

        try {
            // Asks only for MAIN/LAUNCHER activities that belong to this package.
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setPackage(ctx.getPackageName());
            final List<ResolveInfo> pkgAppsList = ctx.getPackageManager()
                    .queryIntentActivities(mainIntent, 0);

            if ((pkgAppsList != null) && (pkgAppsList.size() > 0)) {
                for (final ResolveInfo resolveInfo : pkgAppsList) {
                    // The first activity from this package wins. Its name is persisted in the
                    // background with apply, and only when it is non-empty.
                    if (resolveInfo.activityInfo.applicationInfo.packageName.equals(ctx.getPackageName())) {
                        mainClassName = resolveInfo.activityInfo.name;

                        if (!StringUtil.isEmpty(mainClassName)) {
                            sp.putString(mainClassToken, mainClassName).applyChanges();
                        }
                        break;
                    }
                }
            }
        } catch (final Exception e) {
            // A failure is printed, and the method returns whatever the cache holds, which is null
            // when nothing matched.
            e.printStackTrace();
        }
        return mainClassName;
    }
}
