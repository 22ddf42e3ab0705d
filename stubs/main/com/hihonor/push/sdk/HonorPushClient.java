// Stand-in for the Honor push SDK (not served by any registry): only the members this project calls.
package com.hihonor.push.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Issues a push token derived from the manifest meta-data com.hihonor.push.app_id, the package and
 * the device's ANDROID_ID, and delivers it to the app's HonorMessageService.
 */
public class HonorPushClient {
    private static final String TAG = "HonorPushClient";
    private static final HonorPushClient INSTANCE = new HonorPushClient();

    private Context context;
    private String token;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    /**
     * Push is supported when the app declares a service for the messaging action to take tokens.
     */
    public boolean checkSupportHonorPush(Context context) {
        return findMessageService(context) != null;
    }

    public void init(Context context, boolean autoInitToken) {
        this.context = context.getApplicationContext();
        if (!autoInitToken) {
            return;
        }
        String appId = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("com.hihonor.push.app_id") != null) {
                appId = String.valueOf(info.metaData.get("com.hihonor.push.app_id"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found " + e);
        }
        ComponentName service = findMessageService(context);
        if (TextUtils.isEmpty(appId) || service == null) {
            Log.e(TAG, "no app id or no message service, no token");
            return;
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // In this stub the token is computed locally as a name-based UUID of these values with the
        // dashes removed, so the same app id, package and ANDROID_ID always give the same token,
        // unlike Honor's SDK, which obtains the token from Honor's push service.
        token = digest("honor|" + appId + "|" + context.getPackageName() + "|" + device);
        Intent intent = new Intent(HonorMessageService.ACTION).setComponent(service).putExtra("token", token);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Log.e(TAG, "token delivery failed " + e);
        }
    }

    public void deletePushToken(HonorPushCallback<Void> callback) {
        if (token == null) {
            callback.onFailure(1, "no push token");
            return;
        }
        token = null;
        callback.onSuccess(null);
    }

    public void turnOnNotificationCenter(HonorPushCallback<Void> callback) {
        if (context == null) {
            callback.onFailure(1, "not initialized");
            return;
        }
        callback.onSuccess(null);
    }

    private static ComponentName findMessageService(Context context) {
        Intent intent = new Intent(HonorMessageService.ACTION).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return null;
        }
        return new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
    }

    private static String digest(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
