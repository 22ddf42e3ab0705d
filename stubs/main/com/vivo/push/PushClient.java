// Stand-in for the vivo push SDK (not served by any registry): only the members this project calls.
package com.vivo.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads the app id from the manifest meta-data com.vivo.push.app_id on initialize. turnOnPush
 * derives the reg id from the app id, the package and the device's ANDROID_ID; turnOffPush clears
 * it. State 0 means success.
 */
public class PushClient {
    private static PushClient instance;

    private final Context context;
    private String appId;
    private String regId;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context.getApplicationContext());
        }
        return instance;
    }

    public void initialize(PushConfig config) throws VivoPushException {
        if (!config.agreePrivacyStatement) {
            throw new VivoPushException("privacy statement not agreed");
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object id = metaData != null ? metaData.get("com.vivo.push.app_id") : null;
            Object key = metaData != null ? metaData.get("com.vivo.push.api_key") : null;
            if (id == null || key == null) {
                throw new VivoPushException("com.vivo.push.app_id or com.vivo.push.api_key missing");
            }
            appId = String.valueOf(id);
        } catch (PackageManager.NameNotFoundException e) {
            throw new VivoPushException(e.toString());
        }
    }

    public void turnOnPush(IPushActionListener listener) {
        if (appId == null) {
            listener.onStateChanged(1);
            return;
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The reg id is computed locally, without contacting any server, and comes out the same on
        // every call for one app and device; in the vivo SDK the push server issues it.
        regId = digest("vivo|" + appId + "|" + context.getPackageName() + "|" + device);
        listener.onStateChanged(0);
    }

    public void turnOffPush(IPushActionListener listener) {
        regId = null;
        listener.onStateChanged(0);
    }

    public void getRegId(IPushQueryActionListener listener) {
        if (regId != null) {
            listener.onSuccess(regId);
        } else {
            listener.onFail(1);
        }
    }

    private static String digest(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
