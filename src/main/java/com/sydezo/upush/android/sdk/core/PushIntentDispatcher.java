/*
 * Unpacks push-service intents into typed values and hands them to a UPushIntentHandle, one static
 * method per event kind. Each handler reads its extras under fixed keys with fixed defaults, so an
 * absent extra arrives as 0, false or null instead of failing. The token, status, another-device
 * and unregister handlers also maintain the preference keys "pushToken", "userId" and "status".
 * They write or remove those keys and call applyChanges before invoking the callback, so the
 * stored values are updated first.
 */
package com.sydezo.upush.android.sdk.core;

import android.content.Context;
import android.content.Intent;

import com.sydezo.upush.android.sdk.UMessage;
import com.sydezo.upush.android.sdk.common.ULog;
import com.sydezo.upush.android.sdk.common.PreferenceHelper;

/**
 * @describe: 推送intent 解析派发给对应 api实现的hepler 类
 */
public class PushIntentDispatcher  {
    private static final String logTag = PushIntentDispatcher.class.toString();


    /**
     * Missing extras give code 0 and serverTime 0. A null token or user id is not stored, so any
     * earlier saved value stays, but the callback still receives the null.
     */
    public static void handlePushToken(Context context, Intent intent, UPushIntentHandle uPushIntentHandle, PreferenceHelper preferenceHelper) {
        int code = intent.getIntExtra("code", 0);
        String pushToken = intent.getStringExtra("pushToken");
        Long serverTime = intent.getLongExtra("serverTime", 0L);
        String userId = intent.getStringExtra("userId");

        if (userId != null) {
            preferenceHelper.putString("userId", userId);
        }
        if (pushToken != null) {
            ULog.i(logTag, pushToken);
            preferenceHelper.putString("pushToken", pushToken);
        }
        preferenceHelper.applyChanges();
        uPushIntentHandle.onPushToken(code, pushToken, serverTime, userId);
    }

    /**
     * Passes the vendor binding result straight through without touching preferences; status and
     * vendorType default to 0 when absent.
     */
    public static void handleBindVendorPush(Context context, Intent intent, UPushIntentHandle uPushIntentHandle) {
        int status = intent.getIntExtra("status", 0);
        int vendorType = intent.getIntExtra("vendorType", 0);
        String vendorToken = intent.getStringExtra("vendorToken");
        uPushIntentHandle.onBindVendorPush(status, vendorType, vendorToken);
    }

    public static void handlePush(Context context, Intent intent, UPushIntentHandle uPushIntentHandle) {
        long timestamp = intent.getLongExtra("timestamp", 0L);
        UMessage uMessage = intent.getParcelableExtra("msg");
        Boolean isOfflineMsg = intent.getBooleanExtra("isOfflineMsg", false);

        // A push without a "msg" parcel is dropped silently, so the handler never receives a null
        // message from here.
        if (uMessage != null) {
            ULog.d(logTag, uMessage.toString(), String.valueOf(timestamp));
            uPushIntentHandle.onPush(uMessage, timestamp, isOfflineMsg);
        }
    }

    /**
     * Forwarded even when msgId or the parcel is missing, in which case the handler gets null for
     * it.
     */
    public static void handleNotificationClicked(Context context, Intent intent, UPushIntentHandle uPushIntentHandle) {
        String msgId = intent.getStringExtra("msgId");
        UMessage uMessage = intent.getParcelableExtra("umessage");
        boolean remote = intent.getBooleanExtra("remote", false);
        uPushIntentHandle.onNotificationClicked(msgId, uMessage, remote);
    }

    /**
     * Unlike handlePush, a revoke is forwarded even when "msg" is absent, so onRevoke must accept
     * a null message.
     */
    public static void handleRevoke(Context context, Intent intent, UPushIntentHandle uPushIntentHandle) {
        long timestamp = intent.getLongExtra("timestamp", 0L);
        String data = intent.getStringExtra("data");
        UMessage msg = intent.getParcelableExtra("msg");
        ULog.d(logTag, "[Revoke]", data, String.valueOf(timestamp));
        uPushIntentHandle.onRevoke(data, timestamp, msg);
    }

    public static void handleRegisteredOnAnotherDevice(Context context, Intent intent, UPushIntentHandle uPushIntentHandle, PreferenceHelper preferenceHelper) {
        String info = intent.getStringExtra("info");
        // Acts only when an "info" extra is present; it then clears the same three keys as
        // handleUnregister before notifying the handler.
        if (info != null) {
            ULog.i(logTag, info);

            preferenceHelper.removeKey("pushToken");
            preferenceHelper.removeKey("userId");
            preferenceHelper.removeKey("status");
            preferenceHelper.applyChanges();

            uPushIntentHandle.onRegisteredOnAnotherDevice(info);
        }
    }

    public static void handleStatus(Context context, Intent intent, UPushIntentHandle uPushIntentHandle, PreferenceHelper preferenceHelper) {
        // -1 marks "no status". An intent without the extra is ignored, while any other value,
        // including 0, is saved and reported.
        int status = intent.getIntExtra("status", -1);
        if (status != -1) {
            ULog.i(logTag, String.valueOf(status));

            preferenceHelper.putInt("status", status);
            preferenceHelper.applyChanges();

            uPushIntentHandle.onStatus(status);
        }
    }

    public static void handleBindUser(Context context, Intent intent, UPushIntentHandle uPushIntentHandle) {
        // The bind result is read from the "status" extra, the same key handleStatus uses, and
        // defaults to 0.
        int bindResult = intent.getIntExtra("status", 0);
        uPushIntentHandle.onBindUser(bindResult);
    }

    /**
     * Needs no intent: wipes the stored token, user id and status, then reports the
     * unregistration.
     */
    public static void handleUnregister(UPushIntentHandle uPushIntentHandle,PreferenceHelper preferenceHelper){
            preferenceHelper.removeKey("pushToken");
            preferenceHelper.removeKey("userId");
            preferenceHelper.removeKey("status");
            preferenceHelper.applyChanges();
            uPushIntentHandle.onUnregister();
    }

}
