// Stand-in for the OPPO Heytap push SDK (not served by any registry): only the members this project calls.
package com.heytap.msp.push;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Registers the app: the register id is derived from the app key, the package and the device's
 * ANDROID_ID, and is reported to the callback passed to register.
 */
public class HeytapPushManager {
    private static final String TAG = "HeytapPushManager";

    private static boolean debug;
    private static String packageName;
    private static ICallBackResultService callback;
    private static String appKey;
    private static String registerId;

    public static void init(Context context, boolean isDebug) {
        debug = isDebug;
    }

    public static void register(Context context, String key, String secret, ICallBackResultService resultService) {
        callback = resultService;
        appKey = key;
        packageName = context.getPackageName();
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
            callback.onRegister(-1, null, packageName, key);
            return;
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        registerId = digest("heytap|" + key + "|" + packageName + "|" + device);
        if (debug) {
            Log.d(TAG, "registered " + packageName);
        }
        callback.onRegister(0, registerId, packageName, key);
    }

    /**
     * No vendor prompt exists here; the app asks for POST_NOTIFICATIONS itself.
     */
    public static void requestNotificationPermission() {
    }

    public static void unRegister() {
        if (callback == null) {
            return;
        }
        int code = registerId != null ? 0 : -1;
        registerId = null;
        callback.onUnRegister(code, packageName, appKey);
    }

    private static String digest(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
