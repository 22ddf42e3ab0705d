// Stand-in for the Xiaomi push SDK (not served by any registry): only the members this project calls.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Registers the app: the registration id is derived from the app id, the package and the device's
 * ANDROID_ID, and the result is broadcast to the app's PushMessageReceiver.
 */
public class MiPushClient {
    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    private static String regId;

    public static void registerPush(Context context, String appId, String appKey) {
        ArrayList<String> arguments = new ArrayList<>();
        long resultCode = 1L;
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            regId = digest("mi|" + appId + "|" + context.getPackageName() + "|" + device);
            arguments.add(regId);
            resultCode = 0L;
        }
        sendCommandResult(context, "register", arguments, resultCode);
    }

    public static void unregisterPush(Context context) {
        long resultCode = regId != null ? 0L : 1L;
        regId = null;
        sendCommandResult(context, "unregister", new ArrayList<>(), resultCode);
    }

    private static void sendCommandResult(Context context, String command, ArrayList<String> arguments, long resultCode) {
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName());
        intent.putExtra("command", command);
        intent.putStringArrayListExtra("commandArguments", arguments);
        intent.putExtra("resultCode", resultCode);
        context.sendBroadcast(intent);
    }

    private static String digest(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
